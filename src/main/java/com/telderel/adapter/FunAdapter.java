/*
 * Feeds a RecyclerView with a list of posts headed by one notice row: adapter position 0 is the
 * notice header and position n shows list item n-1. A post that carries a native ad is drawn as an
 * ad in the same row layout; any other post gets its author, text, cached attachment image, link
 * preview and a like/comment/share/menu toolbar. Taps either start activities directly, call the
 * like API, or post FunEvent and NoticeEvent messages on the default EventBus for the screen to
 * handle. Because holders are reused across rows, each bind sets the visibility of every part it
 * owns so nothing from the previous row leaks through.
 */
package com.telderel.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.common.helpers.AppLogger;
import com.common.helpers.UiHelper;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapCircleThumbnail;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.shamanland.fonticon.FontIconDrawable;
import com.telderel.R;
import com.telderel.activity.CommentActivity;
import com.telderel.activity.FunWriteActivity;
import com.telderel.activity.PhotoViewActivity;
import com.telderel.activity.ProfileActivity;
import com.telderel.activity.WebviewActivity;
import com.telderel.api.FunApi;
import com.telderel.callback.ResultCallback2;
import com.telderel.event.FunEvent;
import com.telderel.event.NoticeEvent;
import com.telderel.domain.Comment;
import com.telderel.domain.Fun;
import com.telderel.domain.Link;
import com.telderel.domain.Result;
import com.telderel.global.Application;
import com.telderel.util.DateUtil;
import com.telderel.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.hashids.Hashids;

import java.util.List;
import java.util.Locale;

/**
 * Two view types are used: 0 for the single header row and 1 for every post row.
 */
public class FunAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private Application application;
    private AppLogger logger;
    /**
     * Held by reference as passed in; the adapter only reads it by index, so the caller owns
     * adding, removing and notifying.
     */
    private List<Fun> funs;

    public FunAdapter(Context context, List<Fun> list) {
        this.context = context;
        this.funs = list;
        this.application = Application.getInstance();
        // The logger is taken from the application singleton, so construction requires
        // Application.getInstance() to be ready.
        this.logger = application.logger;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 comes only from position 0 (see getItemViewType), so exactly one header holder is
        // needed at a time.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_notice, parent, false);
            return new NoticeViewHolder(v);
        }

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_fun, parent, false);

        // The holder gets the adapter itself so it can reach the adapter's context and application
        // without its own lookups.
        return new FunViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NoticeViewHolder) {
            ((NoticeViewHolder) holder).build();
        } else {
            // Rows are shifted by one for the header: position 1 reads funs.get(0), position 5
            // reads funs.get(4); position 0 never reaches here because it always binds a
            // NoticeViewHolder.
            Fun fun = funs.get(position - 1);
            ((FunViewHolder) holder).build(fun);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is the header; every other position is a post.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still shows one row (the notice) and a
        // list of 10 posts shows 11.
        return funs.size() + 1;
    }

    /**
     * 갑 아이템 임시저장(ListItem View Cache)
     */
    public static class FunViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
        /**
         * The row holder keeps the adapter so bind and click code can read the adapter's
         * application and context.
         */
        private final FunAdapter adapter;
        private final Context context;
        private final View rootView;
        private Application application;
        private AppLogger logger;
        private AQuery viewHelper;

        private BootstrapCircleThumbnail avatar;
        private TextView nickText;
        private TextView timeText;
        private TextView contentsText;
        private RelativeLayout imageContainer;
        private ImageView attachImage;
        private ProgressBar attachLoading;
        private CardView linkCard;
        private TextView linkTitle;
        private TextView linkDescription;
        private TextView linkSite;
        private ImageView linkImage;
        private ProgressBar linkLoading;
        private LinearLayout toolbar;
        private ImageView likeIcon;
        private TextView likeCountText;
        private ImageView messageIcon;
        private TextView messageCountText;
        private ImageView shareIcon;
        private ImageView menuIcon;

        /**
         * Replaced on every build; click handlers read it at click time, so they always act on the
         * post currently shown in this row.
         */
        public Fun fun;

        /**
         * Finds every child view once and registers this holder as the click listener for the
         * profile area, text, attachment image, link card and the four toolbar buttons; onClick
         * then routes by view id.
         */
        public FunViewHolder(View v, FunAdapter adapter) {
            super(v);
            this.adapter = adapter;
            this.context = adapter.context;
            rootView = v;
            rootView.setOnClickListener(this);
            application = Application.getInstance();
            logger = application.logger;
            // AQuery is bound to the row view and serves both as an id-based view helper and as
            // the source of already-cached bitmaps.
            this.viewHelper = new AQuery(v);

            ((LinearLayout) v.findViewById(R.id.btProfile)).setOnClickListener(this);
            avatar = (BootstrapCircleThumbnail) v.findViewById(R.id.ivPhoto);
            nickText = (TextView) v.findViewById(R.id.tvNick);
            timeText = (TextView) v.findViewById(R.id.tvTime);
            contentsText = (TextView) v.findViewById(R.id.tvContents);
            contentsText.setOnClickListener(this);
            imageContainer = (RelativeLayout) v.findViewById(R.id.rlImage);
            attachImage = (ImageView) v.findViewById(R.id.ivImage);
            attachImage.setOnClickListener(this);
            attachLoading = (ProgressBar) v.findViewById(R.id.pbImageLoading);
            linkCard = (CardView) v.findViewById(R.id.cvLink);
            linkCard.setOnClickListener(this);
            linkTitle = (TextView) v.findViewById(R.id.tvLinkTitle);
            linkDescription = (TextView) v.findViewById(R.id.tvLinkDesc);
            linkSite = (TextView) v.findViewById(R.id.tvLinkSite);
            linkImage = (ImageView) v.findViewById(R.id.ivLinkPhoto);
            linkLoading = (ProgressBar) v.findViewById(R.id.pbLinkLoading);
            toolbar = (LinearLayout) v.findViewById(R.id.llFunToolbar);
            LinearLayout likeLayout = (LinearLayout) v.findViewById(R.id.btLike);
            likeLayout.setOnClickListener(this);
            likeIcon = (ImageView) v.findViewById(R.id.ivLike);
            likeCountText = (TextView) v.findViewById(R.id.tvLikeCount);
            ((LinearLayout) v.findViewById(R.id.btMessage)).setOnClickListener(this);
            messageIcon = (ImageView) v.findViewById(R.id.ivMessage);
            messageCountText = (TextView) v.findViewById(R.id.tvMessageCount);
            ((LinearLayout) v.findViewById(R.id.btShare)).setOnClickListener(this);
            shareIcon = (ImageView) v.findViewById(R.id.ivShare);
            ((LinearLayout) v.findViewById(R.id.btMenu)).setOnClickListener(this);
            menuIcon = (ImageView) v.findViewById(R.id.ivMenu);
        }

        /**
         * A reused holder may have shown an ad or another post before, so both branches set each
         * part's visibility rather than relying on layout defaults.
         */
        public void build(Fun fun) {
            this.fun = fun;

            // A post with an ad attached is drawn entirely by buildAd; none of the post fields
            // below are used for it.
            if (this.fun.getAd() != null) {
                buildAd(this.fun.getAd());
            } else {
                // memberId 0 marks a post with no member author: the avatar becomes the default
                // profile image and the placeholder block is hidden. A member with no photo shows
                // the placeholder block instead; a member with a photo loads its URL with a "t"
                // suffix, falling back to a stock image.
                if (fun.getMemberId() == 0) {
                    viewHelper.id(R.id.ivPhoto).image(R.drawable.ic_profile_photo);
                    viewHelper.id(R.id.llProfilePhoto).gone();
                } else if (fun.getPhoto() == null) {
                    viewHelper.id(R.id.llProfilePhoto).visible();
                } else {
                    viewHelper
                            .id(R.id.ivPhoto)
                            .image(fun.getPhoto() + "t", false, true, 0, R.drawable.photo_box_female);
                    viewHelper.id(R.id.llProfilePhoto).gone();
                }
                // For memberId 0 the name is the inactivated label when the state equals
                // NOTICE_INACTIVATED, otherwise the app name; for members it is the nick, or an
                // empty string when nick is null.
                nickText.setText(
                        fun.getMemberId() == 0 ?
                                fun.getState() == Fun.FunState.NOTICE_INACTIVATED.getValue() ?
                                        context.getString(R.string.menu_set_fun_state_inactivated) :
                                        context.getString(R.string.app_name) :
                                fun.getNick() == null ? "" : fun.getNick());

                String time =
                        String.format("%s", DateUtil.getLocalDateTimeStringFromUtc(fun.getCreated()));
                timeText.setText(time == null ? DateUtil.getLocalDateString(DateUtil.now()) : time);

                // Contents
                StringBuilder builder = new StringBuilder().append(fun.getContents()).append(fun.isHasMoreContents() ? context.getString(R.string.fun_more) : "");

                // The text is rendered as HTML, where raw newlines collapse, so "a\nb" becomes
                // "a<br>b" to keep the line break.
                String text = builder.toString().replace("\n", "<br>");
                // When contents are empty the "more" suffix is dropped too, leaving the view
                // blank.
                contentsText.setText(StringUtil.isEmpty(fun.getContents()) ? "" : StringUtil.fromHtml(text));

                if (StringUtil.isEmpty(fun.getContents())) {
                    contentsText.setVisibility(View.GONE);
                } else {
                    // Linkify works on the text already set, so this call has to come after
                    // setText.
                    Linkify.addLinks(contentsText, Linkify.WEB_URLS); // URL탭을 위해 필요
                    contentsText.setVisibility(View.VISIBLE);
                }

                // Contents Image
                if (!StringUtil.isEmpty(fun.getAttach()) && fun.isLoadedAttach()) {
                    // Only an already-cached bitmap is used, keyed by the base file URL plus the
                    // attach path; nothing is downloaded here, and a cache miss hides the whole
                    // image area.
                    Bitmap bitmap = viewHelper.getCachedImage(adapter.application.getBaseFileUrl() + fun.getAttach());
                    if (bitmap == null) {
                        imageContainer.setVisibility(View.GONE);
                    } else {
                        attachImage.setImageBitmap(bitmap);
                        attachImage.setVisibility(View.VISIBLE);
                        imageContainer.setVisibility(View.VISIBLE);
                    }

                    // Once the attachment is marked loaded, the spinner is hidden whether or not
                    // the bitmap was found.
                    attachLoading.setVisibility(View.GONE);
                } else {
                    // Not loaded yet: the image stays hidden, and the container is hidden only
                    // when there is no attachment at all, so a pending attachment keeps its
                    // container and spinner as they were.
                    attachImage.setVisibility(View.GONE);
                    if (StringUtil.isEmpty(fun.getAttach())) imageContainer.setVisibility(View.GONE);
                }

                // 광고용 뷰가 숨어있을 경우 삭제 함
                if (imageContainer.getTag(R.string.id_child) != null)
                    imageContainer.removeView((View) imageContainer.getTag(R.string.id_child));

                // Link
                Link link = Link.getInstance(fun.getLink());

                // Link.getInstance yields null when the post has no usable link data, and then the
                // whole preview card is hidden.
                if (link == null) {
                    linkCard.setVisibility(View.GONE);
                } else {
                    linkCard.setVisibility(View.VISIBLE);
                    // Title
                    linkTitle.setText(StringUtil.unescapeXML(link.getTitle()));
                    // Description
                    linkDescription.setText(StringUtil.unescapeXML(link.getDescription()));
                    // Site
                    if (StringUtil.isEmpty(link.getSite())) {
                        linkSite.setVisibility(View.GONE);
                    } else {
                        linkSite.setText(link.getSite());
                        linkSite.setVisibility(View.VISIBLE);
                    }
                    // Same rule as the attachment, but the cache key is the link image URL itself,
                    // without the base file prefix.
                    if (!StringUtil.isEmpty(link.getImage()) && link.isLoaded()) {
                        Bitmap bitmap = viewHelper.getCachedImage(link.getImage());
                        if (bitmap == null) {
                            linkImage.setVisibility(View.GONE);
                        } else {
                            linkImage.setImageBitmap(bitmap);
                            linkImage.setVisibility(View.VISIBLE);
                        }

                        linkLoading.setVisibility(View.GONE);
                    } else {
                        linkImage.setVisibility(View.GONE);
                        // With an image URL that is not loaded yet, the spinner keeps its current
                        // state; it is hidden only when there is no image URL.
                        if (StringUtil.isEmpty(link.getImage())) linkLoading.setVisibility(View.GONE);
                    }
                }

                // Like Count
                likeIcon.setImageDrawable(
                        // heart_hot
                        loadIcon(fun.getLikes() == 1 ? R.xml.ic_heart_hot : R.xml.ic_heart)
                );
                // likes equal to 1 selects the filled heart above; the count is formatted with the
                // default locale's digits.
                likeCountText.setText(String.format(Locale.getDefault(), "%d", fun.getLikeCount()));

                // Message Count
                messageIcon.setImageDrawable(loadIcon(R.xml.ic_commenting));
                messageCountText.setText(String.format(Locale.getDefault(), "%d", fun.getMessageCount()));

                // Share
                shareIcon.setImageDrawable(loadIcon(R.xml.ic_share));

                // Menu
                menuIcon.setImageDrawable(loadIcon(R.xml.ic_vertical_menu));

                // Ad rows hide the toolbar, so a post row must show it again after the holder is
                // reused.
                toolbar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Fills the row with a native ad, reusing the post widgets: icon as avatar, subtitle as
         * name, title and body as text, and the image area as the ad container.
         */
        public void buildAd(NativeAd ad) {
            // An ad bound before into this holder is removed first, so that the row shows one ad.
            if (imageContainer.getTag(R.string.id_child) != null)
                imageContainer.removeView((View) imageContainer.getTag(R.string.id_child));
            // Inflated with attachToRoot false and added explicitly, so the new view can be stored
            // in the tag below and removed on the next bind.
            LinearLayout adView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.ad_unit, imageContainer, false);
            imageContainer.addView(adView);
            // 하위 뷰가 있음을 알려야 함! bindViewHolder에서 다시 사용되므로 뷰를 삭제해야 함!
            imageContainer.setTag(R.string.id_child, adView);

            // The container is shown for the ad while the post's own attachment image inside it
            // stays hidden.
            imageContainer.setVisibility(View.VISIBLE);
            attachImage.setVisibility(View.GONE);

            // AdChoicesView
            RelativeLayout adChoicesViewContainer = (RelativeLayout) adView.findViewById(R.id.adChoicesViewContainer);
            // An AdChoicesView is added at index 0 only when the first child of the container is
            // not already one, so the container never holds two.
            if (!"AdChoicesView".equals(adChoicesViewContainer.getChildAt(0).getClass().getSimpleName())) {
                AdChoicesView adChoicesView = new AdChoicesView(context, ad, true);
                adChoicesViewContainer.addView(adChoicesView, 0);
            }

            ((TextView) adView.findViewById(R.id.tvAd)).setText(R.string.ad_sponsored);

            // Media, social context and call to action
            bindNativeAd(ad, adView, context);

            // Photo
            NativeAd.downloadAndDisplayImage(ad.getAdIcon(), avatar);
            // The avatar now shows the ad icon, so the placeholder block is hidden.
            viewHelper.id(R.id.llProfilePhoto).gone();

            // Link -> Image
            linkCard.setVisibility(View.GONE);

            // Nick -> Sponsor
            nickText.setText(ad.getAdSubtitle());

            // Time
            timeText.setText("");

            // Contents -> Title
            String text = "<b>" + ad.getAdTitle() + "</b><br>" + ad.getAdBody();
            // The ad title is bolded and the body follows on the next line, e.g.
            // "<b>Title</b><br>Body".
            contentsText.setText(StringUtil.fromHtml(text));
            contentsText.setVisibility(View.VISIBLE);

            // Tool Bar
            toolbar.setVisibility(View.GONE);
        }

        /**
         * Fills the media, social context and call-to-action views inside the inflated ad view,
         * sizes the media, and registers the ad view for clicks.
         */
        private static void bindNativeAd(NativeAd nativeAd, View adView, Context context) {
            MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
            nativeAdMedia.setAutoplay(AdSettings.isVideoAutoplay());

            TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
            BootstrapButton nativeAdCallToAction = (BootstrapButton) adView.findViewById(R.id.native_ad_call_to_action);

            // Setting the Text.
            nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
            nativeAdCallToAction.setVisibility(View.VISIBLE);

            // Size the media view from the cover image, at most a third of the screen height.
            NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
            // A missing cover image counts as 1x1, which gives an aspect ratio of 1 so the height
            // starts equal to the width.
            int coverWidth = adCoverImage == null ? 1 : adCoverImage.getWidth();
            int coverHeight = adCoverImage == null ? 1 : adCoverImage.getHeight();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            int width;
            // A freshly inflated view has not been laid out and reports width 0, so the screen
            // width is used in that case.
            if (adView.getWidth() > 0)
                width = adView.getWidth();
            else
                width = metrics.widthPixels;
            // Height keeps the cover's aspect ratio at the chosen width: width 1080 with a
            // 1200x628 cover gives 1080/1200*628 = 565.2, truncated to 565.
            int cropHeight = (int) (((double) width / (double) coverWidth) * (double) coverHeight);
            // Capped at a third of the screen height: on a 1920 px screen a 600x800 cover at width
            // 1080 would need 1440 and is cut to 640.
            if (cropHeight > metrics.heightPixels / 3) cropHeight = metrics.heightPixels / 3;
            nativeAdMedia.setLayoutParams(new LinearLayout.LayoutParams(width, cropHeight));

            // The ad is given to the media view only after its layout size is set.
            nativeAdMedia.setNativeAd(nativeAd);

            // Wire up the View.
            nativeAd.unregisterView();
            // The ad is unregistered first so it is no longer tied to a view from an earlier bind
            // before it is registered to this one.
            nativeAd.registerViewForInteraction(adView);
        }

        @Override
        public void onClick(View v) {
            // Routes by the clicked view's id; an id not listed does nothing.
            switch (v.getId()) {
                case R.id.ivImage:
                    openPhoto();
                    break;
                case R.id.btProfile:
                    openProfile();
                    break;
                case R.id.cvLink:
                    openLink();
                    break;
                case R.id.cardView:
                case R.id.tvContents:
                    openDetails();
                    break;
                case R.id.btLike:
                    like();
                    break;
                case R.id.btMessage:
                    openComments();
                    break;
                case R.id.btShare:
                    share();
                    break;
                case R.id.btMenu:
                    showMenu(v);
                    break;
            }
        }

        /**
         * The details event is posted only when the post has more text than shown; otherwise
         * tapping the text does nothing.
         */
        private void openDetails() {
            if (fun.isHasMoreContents()) {
                EventBus.getDefault().post(new FunEvent(FunEvent.FunEventType.DETAILS, fun.getFunId()));
            }
        }

        private void openProfile() {
            // Posts with memberId 0 have no member profile to open.
            if (context != null && fun.getMemberId() > 0L) {
                Intent i = new Intent(context, ProfileActivity.class);
                i.putExtra("memberId", fun.getMemberId());
                i.putExtra("caller", "funList");
                context.startActivity(i);
            }
        }

        private void like() {
            // The reply applies to the fun liked, even if the holder shows another by then.
            final Fun fun = this.fun;
            if (context != null) {
                // App indexing runs only for posts with text, because the name for the index and
                // the action is cut from the contents.
                if (!StringUtil.isEmpty(fun.getContents())) {
                    // 구글 인덱싱
                    FirebaseAppIndex.getInstance().update(toIndexable(fun));

                    // The view action started here is ended in the like callback below with an
                    // equal action built by getAction.
                    FirebaseUserActions
                            .getInstance().start(getAction(fun)).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                logger.d("App Indexing API: Recorded fun (" + fun.getContents() + ") view successfully.");
                            } else {
                                logger.e("App Indexing API: There was an error recording the fun view."
                                        + (task.getException() == null ? "" : task.getException().getMessage()));
                            }
                        }
                    });
                }

                // The like request runs asynchronously; the row is not redrawn here, only through
                // the REFRESH event once the reply arrives.
                FunApi api = new FunApi();
                ResultCallback2 callback = new ResultCallback2() {
                    @Override
                    public void onResult(Result result) {
                        // Ends the indexing action under the same condition that started it.
                        if (fun != null && !StringUtil.isEmpty(fun.getContents())) {
                            FirebaseUserActions.getInstance().end(getAction(fun));
                        }
                        if (result.success) {
                            // intExtra is the change to apply and also decides the liked flag:
                            // count 5 with intExtra 1 becomes 6 and likes 1; any other value, such
                            // as -1, is added as is (5 to 4) and likes becomes 0.
                            fun.setLikeCount(fun.getLikeCount() + result.intExtra);
                            fun.setLikes(result.intExtra == 1 ? 1 : 0);
                            // The screen handles REFRESH by funId; the holder does not rebind
                            // itself.
                            EventBus.getDefault().post(new FunEvent(FunEvent.FunEventType.REFRESH, fun.getFunId()));
                            // READ is posted only when the database call returns true for this
                            // post.
                            if (adapter.application.database.setNewFunNoticeChecked(fun.getFunId())) EventBus.getDefault().post(new NoticeEvent(NoticeEvent.ActionType.READ));
                        } else {
                            // Known server reasons map to specific messages; any other reason,
                            // including null, falls back to the unknown error.
                            int errorResource = R.string.error_unknown;
                            if ("not_login".equals(result.reason))
                                errorResource = R.string.error_not_login;
                            else if ("fun_not_found".equals(result.reason))
                                errorResource = R.string.fun_error_fun_not_found;
                            else if ("not_allowed_yours".equals(result.reason))
                                errorResource = R.string.fun_likes_error_not_allowed_yours;
                            UiHelper.showToast(context, errorResource, Toast.LENGTH_LONG);
                        }
                    }
                };
                api.like(fun.getFunId(), callback);
            }
        }

        private void openComments() {
            if (context != null) {
                // Message
                Application.getInstance().logger.d("funId: %d", fun.getFunId());
                Intent intent = new Intent(context, CommentActivity.class);
                intent.putExtra("commentType", Comment.CommentType.FUN.getValue());
                intent.putExtra("parentId", fun.getFunId());
                context.startActivity(intent);
                // Opening the comments also marks the post's notice as checked, posting READ when
                // the database call returns true.
                if (adapter.application.database.setNewFunNoticeChecked(fun.getFunId())) EventBus.getDefault().post(new NoticeEvent(NoticeEvent.ActionType.READ));
            }
        }

        private void share() {
            if (context != null) {
                String scheme_host = context.getString(R.string.APP_SCHEME_HOST);
                Hashids hashids = new Hashids("HASHIDS_SALT_PLACEHOLDER");
                String id = hashids.encode(fun.getFunId());
                String text = context.getString(R.string.fun_copy_link_contents);
                text = text.replace("{1}", id);
                text = text.replace("{2}", fun.getContents() == null ? "" : fun.getContents());
                // Drops one space after each line break, so "\n text" becomes "\ntext".
                text = text.replace("\n ", "\n");
                text = text.replace("telderel://fun/", "http://{APP_SCHEME_HOST}/f/".replace("{APP_SCHEME_HOST}", scheme_host));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType("text/plain");
                // The chooser lets the user pick the target app, with the share caption as its
                // title.
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.fun_share_link)));
            }
        }

        /**
         * Builds the menu for the current post; every item carries an Intent holding the post, so
         * onMenuItemClick acts on the post as it was when the menu opened, even if the row is
         * rebound later.
         */
        private void showMenu(View v) {
            if (context != null) {
                Intent intent = new Intent();
                intent.putExtra("fun", fun);
                PopupMenu menu = new PopupMenu(context, v);

                // Edit is offered to the author, or in admin mode for posts whose state is at most
                // NOTICE_ACTIVATED.
                if (fun.isMine() ||
                        (fun.getState() <= Fun.FunState.NOTICE_ACTIVATED.getValue() &&
                                application.isAdminMode()))
                    menu.getMenu()
                            .add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.edit)
                            .setIntent(intent);

                // Delete uses the same rule as edit here; the admin case below covers states above
                // NOTICE_ACTIVATED, so the two conditions never both hold and at most one Delete
                // item appears.
                if (fun.isMine() ||
                        (fun.getState() <= Fun.FunState.NOTICE_ACTIVATED.getValue() &&
                                application.isAdminMode()))
                    menu.getMenu()
                            .add(Menu.NONE, Menu.FIRST + 3, Menu.NONE, R.string.delete)
                            .setIntent(intent);

                // Items for posts by others: admin tools first, then report.
                if (!fun.isMine()) {
                    if (application.isAdminMode()) {
                        // The toggle label names the target state: an active notice offers
                        // "inactivated", any lower state offers "activated".
                        if (fun.getState() <= Fun.FunState.NOTICE_ACTIVATED.getValue()) {
                            menu.getMenu()
                                    .add(Menu.NONE,
                                            Menu.FIRST + 1,
                                            Menu.NONE,
                                            fun.getState() == Fun.FunState.NOTICE_ACTIVATED.getValue() ?
                                                    R.string.menu_set_fun_state_inactivated :
                                                    R.string.menu_set_fun_state_activated)
                                    .setIntent(intent);
                        }

                        // Reload cache is offered to admins for any post by someone else.
                        menu.getMenu()
                                .add(Menu.NONE, Menu.FIRST + 2, Menu.NONE, R.string.menu_reload_cache_caption)
                                .setIntent(intent);

                        if (fun.getState() > Fun.FunState.NOTICE_ACTIVATED.getValue())
                            menu.getMenu()
                                    .add(Menu.NONE, Menu.FIRST + 3, Menu.NONE, R.string.delete)
                                    .setIntent(intent);
                    }

                    // Only member posts can be reported; posts with memberId 0 cannot.
                    if (fun.getMemberId() > 0L) {
                        menu.getMenu()
                                .add(Menu.NONE, Menu.FIRST + 4, Menu.NONE, R.string.report)
                                .setIntent(intent);
                    }
                }

                // Copy link and cancel are added to every menu, in this order after the others.
                menu.getMenu()
                        .add(Menu.NONE, Menu.FIRST + 5, Menu.NONE, R.string.copy_link)
                        .setIntent(intent);
                menu.getMenu()
                        .add(Menu.NONE, Menu.FIRST + 6, Menu.NONE, android.R.string.cancel)
                        .setIntent(intent);
                menu.setOnMenuItemClickListener(this);
                menu.show();
            }
        }

        /**
         * Cancel (FIRST + 6) matches none of the branches and just closes the menu; a missing post
         * in the intent returns false.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Fun fun = (Fun) item.getIntent().getSerializableExtra("fun");
            if (fun == null) return false;

            if (item.getItemId() == Menu.FIRST) {
                // Each branch receives the post copied into the menu intent, not the holder's
                // current field.
                editFun(fun);
            } else if (item.getItemId() == Menu.FIRST + 3) {
                deleteFun(fun);
            } else if (item.getItemId() == Menu.FIRST + 4) {
                reportFun(fun);
            } else if (item.getItemId() == Menu.FIRST + 5) {
                copyLink(fun);
            } else if (item.getItemId() == Menu.FIRST + 2) {
                reloadCache(fun.getFunId());
            } else if (item.getItemId() == Menu.FIRST + 1) {
                toggleNotice(fun.getFunId());
            }

            return true;
        }

        /**
         * Opens the editor with the post and a caller tag telling the editor it came from the
         * list.
         */
        private void editFun(Fun fun) {
            if (context != null) {
                Intent intent = new Intent(context, FunWriteActivity.class);
                intent.putExtra("fun", fun);
                intent.putExtra("caller", "funList");
                context.startActivity(intent);
            }
        }

        /**
         * Deletion is left to the event subscriber; this method only posts the event with the post
         * id.
         */
        private void deleteFun(Fun fun) {
            EventBus.getDefault().post(new FunEvent(FunEvent.FunEventType.DELETED, fun.getFunId()));
        }

        /**
         * Reporting is likewise handled by the event subscriber using the post id.
         */
        private void reportFun(Fun fun) {
            EventBus.getDefault().post(new FunEvent(FunEvent.FunEventType.REPORT, fun.getFunId()));
        }

        /**
         * Copies the same public link that share builds: http, the configured host, "/f/" and the
         * Hashids-encoded id.
         */
        private void copyLink(Fun fun) {
            if (context != null) {
                Hashids hashids = new Hashids("HASHIDS_SALT_PLACEHOLDER");
                String id = hashids.encode(fun.getFunId());
                String scheme_host = context.getString(R.string.APP_SCHEME_HOST);
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, "http://{APP_SCHEME_HOST}/f/".replace("{APP_SCHEME_HOST}", scheme_host) + id);
                clipboard.setPrimaryClip(clip);
                // A short toast confirms the copy.
                UiHelper.showToast(context, R.string.fun_copy_link_done, Toast.LENGTH_SHORT);
            }
        }

        /**
         * Opens the link URL with ACTION_VIEW; a post without link data or without a URL does
         * nothing.
         */
        private void openLink() {
            if (context != null) {
                Link link = Link.getInstance(fun.getLink());
                if (link != null && link.getUrl() != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(link.getUrl());
                    intent.setData(uri);
                    context.startActivity(intent);
                }
            }
        }

        /**
         * Reloading is done by the subscriber of the RELOAD_CACHE event for this id.
         */
        private void reloadCache(long funId) {
            EventBus.getDefault().post(new FunEvent(FunEvent.FunEventType.RELOAD_CACHE, funId));
        }

        /**
         * The subscriber of this event switches the notice state for the id.
         */
        private void toggleNotice(long funId) {
            EventBus.getDefault().post(new FunEvent(FunEvent.FunEventType.TOOGLE_NOTICE, funId));
        }

        /**
         * 그림보기
         */
        private void openPhoto() {
            // Title comes from the post text with HTML stripped, else the link title, else the
            // link description, and is cut to 20 characters: a 25-character title keeps its first
            // 20.
            if (context != null) {
                String title = StringUtil.isEmpty(fun.getContents()) ? "" : StringUtil.fromHtml(fun.getContents()).toString();
                if (StringUtil.isEmpty(title)) {
                    Link link = Link.getInstance(fun.getLink());
                    if (link != null)
                        title = StringUtil.isEmpty(link.getTitle()) ? StringUtil.unescapeXML(link.getDescription()) : StringUtil.unescapeXML(link.getTitle());
                }

                Intent intent = new Intent(context, PhotoViewActivity.class);
                // The photo viewer gets the full attachment URL, built the same way as the cache
                // key used in build.
                intent.putExtra("url", adapter.application.getBaseFileUrl() + fun.getAttach());
                intent.putExtra("title", StringUtil.isEmpty(title) || title.length() <= 20 ? title : title.substring(0, 20));
                context.startActivity(intent);
            }
        }

        /**
         * Names the index entry after the contents: more than 20 characters keeps the first 18 (21
         * characters become 18), and 20 or fewer are kept whole. Contents must not be null, which
         * the callers in like ensure by checking for empty text first.
         */
        private Indexable toIndexable(Fun fun) {
            String contents = fun.getContents().length() > 20 ? fun.getContents().substring(0, 18) : fun.getContents();
            return new Indexable.Builder()
                    // Set the name of the fun.
                    .setName(contents)
                    // Set the Fun Url.
                    .setUrl("android-app://com.telderel/http/funboard.example/f/" + Long.toString(fun.getFunId()))
                    // Build the Indexable.
                    .build();
        }


        /**
         * Builds a view Action for the given fun. This action is used for both the start and the
         * end of the recorded user action.
         *
         * @param fun the fun being viewed.
         * @return Action.
         */
        public Action getAction(Fun fun) {
            // Uses the same name and URL rules as toIndexable, so the started and ended actions
            // describe the same indexed item.
            String contents = fun.getContents().length() > 20 ? fun.getContents().substring(0, 18) : fun.getContents();
            return Actions.newView(contents, "android-app://com.telderel/http/funboard.example/f/" + Long.toString(fun.getFunId()));
        }

        /**
         * Inflates a font-icon drawable from an XML resource, with this holder's context.
         */
        private Drawable loadIcon(int iconRes) {
            return FontIconDrawable.inflate(context, iconRes);
        }
    }

    /**
     * Header row showing the app-wide notice title; it hides itself and collapses to zero height
     * when no notice is set.
     */
    public static class NoticeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final Application application;
        private final Context context;
        private AppLogger logger;
        private ImageView noticeIcon;
        private TextView noticeText;
        private ImageView linkIcon;
        private LinearLayout noticeLayout;

        public NoticeViewHolder(View v) {
            super(v);
            // Context comes from the row view itself, since this holder is not given the adapter.
            context = v.getContext();
            application = Application.getInstance();
            logger = application.logger;
            noticeIcon = (ImageView) v.findViewById(R.id.ivNotice);
            // Icons are set once in the constructor because they do not change between binds.
            noticeIcon.setImageDrawable(loadIcon(R.xml.ic_notice));
            linkIcon = (ImageView) v.findViewById(R.id.ivLink);
            linkIcon.setImageDrawable(loadIcon(R.xml.ic_angle_right));
            noticeText = (TextView) v.findViewById(R.id.tvNotice);
            noticeLayout = (LinearLayout) v.findViewById(R.id.llNoticeParent);
            noticeLayout.setOnClickListener(this);
        }

        public void build() {
            // The notice is shown only when both title and URL are non-empty, matching the check
            // in onClick.
            if (!StringUtil.isEmpty(application.getFunNoticeTitle()) && !StringUtil.isEmpty(application.getFunNoticeUrl())) {
                logger.d("공지 표시");
                noticeText.setText(application.getFunNoticeTitle());
                noticeLayout.setVisibility(View.VISIBLE);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) noticeLayout.getLayoutParams();
                // Height and margin are set in code so that the hidden branch can collapse them to
                // 0 and leave no gap above the first post.
                params.height = dp(48);
                params.bottomMargin = dp(6);
                // Setting the params again makes the view apply the new size.
                noticeLayout.setLayoutParams(params);
            } else {
                logger.d("공지 숨김 처리");
                noticeLayout.setVisibility(View.GONE);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) noticeLayout.getLayoutParams();
                // Zero height and margin keep the hidden header from taking any space in the list.
                params.height = 0;
                params.bottomMargin = 0;
                noticeLayout.setLayoutParams(params);
            }
        }

        /**
         * Converts dp to pixels with the screen density and truncates: 48 dp at density 2.0 gives
         * 96 px, 6 dp at 1.5 gives 9 px.
         */
        private int dp(int dp) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        }

        private Drawable loadIcon(int iconRes) {
            return FontIconDrawable.inflate(context, iconRes);
        }

        @Override
        public void onClick(View v) {
            // Re-checks title and URL at tap time, so a tap does nothing if the notice has been
            // cleared since the last bind.
            if (context != null)
                if (!StringUtil.isEmpty(application.getFunNoticeTitle()) && !StringUtil.isEmpty(application.getFunNoticeUrl())) {
                    Intent i = new Intent(context, WebviewActivity.class);
                    i.putExtra("title", application.getFunNoticeTitle());
                    i.putExtra("url", application.getFunNoticeUrl());
                    context.startActivity(i);
                }
        }
    }
}
