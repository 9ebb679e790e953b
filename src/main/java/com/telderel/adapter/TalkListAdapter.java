/*
 * Binds a list of TalkInfo messages into RecyclerView chat rows, where each row layout holds a
 * date header, a buddy-side bubble and an own-side bubble, and build() shows one of them based on
 * the item's sent and talkId values. Text messages are HTML-formatted and linkified with
 * app-scheme and web patterns. File messages show a thumbnail instead. Taps on a photo open
 * PhotoViewActivity, and the resend/remove controls post a ResendTalkEvent on EventBus. A long
 * press opens a copy/delete popup, and a confirmed delete posts a NoticeEvent. Holders read the
 * adapter's context and logger, so the adapter must be fully built before any holder is created.
 */
package com.telderel.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.AwesomeTextView;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.shamanland.fonticon.FontIconDrawable;
import com.telderel.R;
import com.telderel.activity.PhotoViewActivity;
import com.telderel.event.NoticeEvent;
import com.telderel.event.ResendTalkEvent;
import com.telderel.domain.TalkInfo;
import com.telderel.global.Application;
import com.telderel.util.DateUtil;
import com.telderel.util.StringUtil;
import com.telderel.util.TalkMessageFormatter;
import com.androidquery.AQuery;
import com.common.helpers.AppLogger;
import com.common.helpers.UiHelper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TalkListAdapter extends RecyclerView.Adapter<TalkListAdapter.TalkViewHolder>{

    /**
     * Holders use this context, not the parent's, for resources, system services, clipboard,
     * dialogs and starting activities.
     */
    private Context context = null;
    private List<TalkInfo> talks;
    private AppLogger logger;

    /**
     * The list is stored by reference and not copied, so the owner can change it and notify the
     * adapter. The logger comes from the Application singleton, which must already exist.
     */
    public TalkListAdapter(Context context, List<TalkInfo> talks) {
        this.context = context;
        this.talks = talks;
        this.logger = Application.getInstance().logger;
    }

    @Override
    public TalkListAdapter.TalkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_talk, parent, false);
        return new TalkViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(TalkListAdapter.TalkViewHolder holder, int position) {
        if (talks != null && position > -1 && position < talks.size()) {
            holder.build(talks.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return talks == null ? 0 : talks.size();
    }

    /**
     * One holder serves every row variant by toggling visibility, and rows are recycled. That
     * means build must explicitly set every view it might have changed in an earlier bind. The
     * holder is also the click, long-click and popup-menu listener for its own views.
     */
    public static class TalkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {

        private final View root;
        /**
         * Holds the item last passed to build. confirmDelete reads it for the default confirmation
         * text.
         */
        private TalkInfo talkInfo;
        private TalkListAdapter adapter;
        private Context context;
        private LinearLayout dateLayout;
        private LinearLayout buddyLayout;
        private LinearLayout myLayout;
        private TextView receivedTimeView;
        private TextView sentTimeView;
        private TextView timeView;
        private EmojiconTextView buddyMessageView;
        private EmojiconTextView myMessageView;
        private ImageView buddyPhotoView;
        private ImageView myPhotoView;
        private ImageView checkView;
        private LinearLayout resendRemoveLayout;
        private AwesomeTextView resendButton;
        private AwesomeTextView removeButton;
        private AQuery query;

        /**
         * Listeners are attached once per holder here, not on every bind. Both photo views start
         * GONE, so only file messages make them visible.
         */
        public TalkViewHolder(View view, TalkListAdapter adapter) {
            super(view);

            root = view;
            this.adapter = adapter;
            this.context = adapter.context;
            this.query = new AQuery(view);

            dateLayout = (LinearLayout) view.findViewById(R.id.llDate);
            buddyLayout = (LinearLayout) view.findViewById(R.id.llBuddy);
            myLayout = (LinearLayout) view.findViewById(R.id.llMe);
            receivedTimeView = (TextView) view.findViewById(R.id.tvReceivedTime);
            sentTimeView = (TextView) view.findViewById(R.id.tvSentTime);
            timeView = (TextView) view.findViewById(R.id.tvTime);
            buddyMessageView = (EmojiconTextView) view.findViewById(R.id.tvBuddyMessage);
            buddyMessageView.setOnLongClickListener(this);
            myMessageView = (EmojiconTextView) view.findViewById(R.id.tvMyMessage);
            myMessageView.setOnLongClickListener(this);
            buddyPhotoView = (ImageView) view.findViewById(R.id.ivBuddyPhoto);
            buddyPhotoView.setOnClickListener(this);
            buddyPhotoView.setOnLongClickListener(this);
            buddyPhotoView.setVisibility(View.GONE);
            myPhotoView = (ImageView) view.findViewById(R.id.ivMyPhoto);
            myPhotoView.setOnClickListener(this);
            myPhotoView.setOnLongClickListener(this);
            myPhotoView.setVisibility(View.GONE);
            checkView = (ImageView) view.findViewById(R.id.ivCheck);
            resendRemoveLayout = (LinearLayout) view.findViewById(R.id.llResendRemove);
            resendRemoveLayout.setOnClickListener(this);
            resendButton = (AwesomeTextView) view.findViewById(R.id.fatResend);
            resendButton.setOnClickListener(this);
            removeButton = (AwesomeTextView) view.findViewById(R.id.fatRemove);
            removeButton.setOnClickListener(this);
        }

        public void build(TalkInfo talkInfo) {
            this.talkInfo = talkInfo;

            // show / hide Talks
            dateLayout.setVisibility(talkInfo.talkId == -1 && talkInfo.sent == -2 ? View.VISIBLE : View.GONE);
            // Rows with sent == 0 go on the buddy side. The bubble's max width is the screen width
            // minus the received-time label minus 46dp. For example, a 1080px screen with a 120px
            // label at density 3 gives 1080 - 120 - 138 = 822px.
            buddyLayout.setVisibility(talkInfo.sent == 0 ? View.VISIBLE : View.GONE);
            if (buddyLayout.getVisibility() == View.VISIBLE) {
                // measure(0, 0) uses UNSPECIFIED specs, so the time label reports its natural
                // width before layout has run.
                buddyLayout.measure(0, 0);
                receivedTimeView.measure(0, 0);
                int width = getScreenWidth() - receivedTimeView.getMeasuredWidth() - dpToPx(46);
                adapter.logger.d("contents.Width(): %d", width);
                buddyMessageView.setMaxWidth(width);
                buddyPhotoView.setMaxWidth(width);
            }

            // Rows with sent greater than 0 or equal to -1 go on the own side, so a row can show
            // the buddy side, the own side or neither.
            myLayout.setVisibility(talkInfo.sent > 0 || talkInfo.sent == -1 ? View.VISIBLE : View.GONE);

            // Date-header rows (talkId -1 and sent -2) only get their date text. All other rows
            // get a local time on the side matching sent, and an empty label when time is null.
            if (talkInfo.talkId == -1  && talkInfo.sent == -2) {
                timeView.setText(DateUtil.getLocalDateStringFromUtc(talkInfo.time));
            } else {

                if (talkInfo.sent == 0) {
                    receivedTimeView.setText(talkInfo.time == null ? "" : DateUtil.getLocalTimeStringFromUtc(talkInfo.time));
                } else {
                    sentTimeView.setText(talkInfo.time == null ? "" : DateUtil.getLocalTimeStringFromUtc(talkInfo.time));
                }

                TalkMessageFormatter formatter = new TalkMessageFormatter(context);

                // Picks the message and photo views for the side this row uses, so the code below
                // works for both sides.
                TextView messageView = talkInfo.sent == 0 ? this.buddyMessageView : myMessageView;
                ImageView photoView = talkInfo.sent == 0 ? this.buddyPhotoView : myPhotoView;
                // For a file message, message is CSV text: field 0 is the file marker and field 2
                // is a URL or a local path.
                if (talkInfo.talkType == 2 && "TALK_GOT_FILE".equals(StringUtil.getCsv(talkInfo.message, 0))) {
                    messageView.setVisibility(View.GONE);
                    String fileName = StringUtil.getCsv(talkInfo.message, 2);
                    adapter.logger.d("fileName: %s", fileName);
                    // For an http(s) URL, only an already-cached bitmap is shown; otherwise a
                    // downloading icon is shown in a black or white variant by side. A local path
                    // is loaded through AQuery, downsampled to the screen width.
                    if (fileName.matches("(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                        Bitmap thumbImage = query.getCachedImage(fileName);
                        if (thumbImage == null) {
                            photoView.setImageDrawable(loadIcon(talkInfo.sent == 0 ? R.xml.ic_downloading_black : R.xml.ic_downloading_white));
                        } else {
                            photoView.setImageBitmap(thumbImage);
                        }
                    } else {
                        File file = new File(fileName);
                        int width = context.getResources().getDisplayMetrics().widthPixels;
                        query.id(talkInfo.sent == 0 ? R.id.ivBuddyPhoto : R.id.ivMyPhoto).image(file, width);
                    }
                    // The tag lets showPhoto and onLongClick recover the item from the clicked
                    // view.
                    photoView.setTag(talkInfo);
                    photoView.setVisibility(View.VISIBLE);
                } else {
                    // For talkType 2, the formatter turns a coded message into display text.
                    // Newlines become <br> before the HTML is parsed. "\n " is replaced first so
                    // the space after a break is dropped too, for example "a\n b" becomes
                    // "a<br>b".
                    String message = talkInfo.talkType == 2 ? formatter.convertCodeToMessage(talkInfo) : talkInfo.message;
                    message = message.replace("\n ", "<br>").replace("\n", "<br>");
                    messageView.setTag(talkInfo);
                    messageView.setText(StringUtil.isEmpty(message) ? "" : StringUtil.fromHtml(message));
                    messageView.setVisibility(View.VISIBLE);
                    // Hides this side's photo view, which a recycled row may have made visible for
                    // a file message.
                    query.id(talkInfo.sent == 0 ? R.id.ivBuddyPhoto : R.id.ivMyPhoto).gone();

                    String appId = context.getString(R.string.APP_ID);
                    String appSchemeHost = context.getString(R.string.APP_SCHEME_HOST);
                    String ttimeScheme = appId + "://ttime/";
                    String funScheme = appId + "://fun/";
                    // The ttime and fun links must end in a digit, and member links must end in a
                    // letter, digit or comma.
                    Pattern ttimePattern = Pattern.compile(appId + "://ttime/.*[0-9]");
                    Pattern funPattern = Pattern.compile(appId + "://fun/.*[0-9]");
                    // The pattern is anchored with ^ and $ and not multiline, so it matches only
                    // when the whole message text is one URL.
                    final Pattern webUrlPattern = Pattern.compile("^(https?:\\/\\/)?([\\da-z\\.-]+)\\.([a-z\\.]{2,6})([\\/\\w_\\.-]*)*\\/?$");
                    final Pattern memberPattern = Pattern.compile(appId + "://member/.*[0-9,a-z,A-Z]");

                    Linkify.TransformFilter defaultFilter = new Linkify.TransformFilter() {
                        @Override
                        public String transformUrl(Matcher match, String url) {
                            // Returns the whole match when the pattern has capture groups, and
                            // otherwise the text Linkify passed in.
                            return match.groupCount() > 0 ? match.group(0) : url;
                        }
                    };
                    Linkify.TransformFilter ttimeTransformFilter = new Linkify.TransformFilter() {
                        @Override
                        public String transformUrl(Matcher match, String url) {
                            String match_url = match.groupCount() > 0 ? match.group(0) : url;
                            if (!StringUtil.isEmpty(match_url)) {
                                match_url = match_url.replace("http://{APP_SCHEME_HOST}/t/".replace("{APP_SCHEME_HOST}", appSchemeHost), ttimeScheme);
                            }
                            return match_url;
                        }
                    };
                    Linkify.TransformFilter funTransformFilter = new Linkify.TransformFilter() {
                        @Override
                        public String transformUrl(Matcher match, String url) {
                            String match_url = match.groupCount() > 0 ? match.group(0) : url;
                            if (!StringUtil.isEmpty(match_url)) {
                                // Same rewrite as the ttime filter, for /f/ links into the fun
                                // scheme.
                                match_url = match_url.replace("http://{APP_SCHEME_HOST}/f/".replace("{APP_SCHEME_HOST}", appSchemeHost), funScheme);
                            }
                            return match_url;
                        }
                    };
                    Linkify.TransformFilter webTransformFilter = new Linkify.TransformFilter() {
                        @Override
                        public String transformUrl(Matcher match, String url) {
                            return match.group();
                        }
                    };


                    Linkify.MatchFilter defaultMatchFilter = new Linkify.MatchFilter() {
                        @Override
                        public boolean acceptMatch(CharSequence cs, int start, int end) {
                            // Accepts every match, so the pattern alone decides what becomes a
                            // link.
                            return true;
                        }
                    };

                    // In-app scheme links are added first. The appId + "://" prefix is prepended
                    // to matches that do not already start with it.
                    Linkify.addLinks(messageView, ttimePattern, appId + "://", defaultMatchFilter, defaultFilter);
                    Linkify.addLinks(messageView, funPattern, appId + "://", defaultMatchFilter, defaultFilter);
                    Linkify.addLinks(messageView, memberPattern, appId + "://", defaultMatchFilter, defaultFilter);

                    // Dots in the host are escaped so the regexes below match them literally
                    // rather than as any character.
                    String schemeHost = appSchemeHost.replace(".", "\\.");

                    // The share-link rewrite runs only when the text contains a /t/ or /f/ link on
                    // APP_SCHEME_HOST. If both are present, /t/ wins.
                    if (messageView.getText().toString().matches("(.*)http://" + schemeHost + "\\/t\\/([a-zA-Z0-9]+).*")) {
                        Linkify.addLinks(messageView, webUrlPattern, appId + "://", defaultMatchFilter, ttimeTransformFilter);
                    } else if (messageView.getText().toString().matches("(.*)http://" + schemeHost + "\\/f\\/([a-zA-Z0-9]+).*")) {
                        Linkify.addLinks(messageView, webUrlPattern, appId + "://", defaultMatchFilter, funTransformFilter);
                    }

                    // Plain web URLs are linked last, with no scheme prefix and the match text
                    // used unchanged.
                    Linkify.addLinks(messageView, Patterns.WEB_URL, null, null, webTransformFilter);
                }

                // On own messages, the check indicator stays visible until checked == 1. Buddy
                // messages never show it.
                if (talkInfo.sent != 0)
                    checkView.setVisibility(talkInfo.checked == 1 ? View.GONE : View.VISIBLE);
                else
                    checkView.setVisibility(View.GONE);

                // show buttons
                if (talkInfo.sent == -1) {
                    // tag1 (the row root) and tag2 (the item) are set on all three views because
                    // any of them can be the one clicked, and onResendRemoveClick reads both from
                    // it.
                    resendRemoveLayout.setTag(R.string.tag1, root);
                    resendRemoveLayout.setTag(R.string.tag2, talkInfo);
                    resendButton.setTag(R.string.tag1, root);
                    resendButton.setTag(R.string.tag2, talkInfo);
                    removeButton.setTag(R.string.tag1, root);
                    removeButton.setTag(R.string.tag2, talkInfo);
                    resendRemoveLayout.setVisibility(View.VISIBLE);
                } else {
                    resendRemoveLayout.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Dispatches by view id because one listener serves the photos and the resend/remove
            // controls.
            switch (view.getId()) {
                case R.id.ivBuddyPhoto:
                case R.id.ivMyPhoto:
                    showPhoto(view);
                    break;
                case R.id.llResendRemove:
                case R.id.fatResend:
                case R.id.fatRemove:
                    onResendRemoveClick(view);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // The item comes from the tag set in build. If the view has no tag yet, the cast
            // yields null and showContextMenu shows nothing.
            showContextMenu(view, (TalkInfo)view.getTag());
            return true;
        }

        /**
         * The intent only carries the item to onMenuItemClick through each menu item. Copy is left
         * out for talkType 2. Item 3 (cancel) has no action and just closes the menu.
         */
        private void showContextMenu(View view, TalkInfo talkInfo) {
            if (talkInfo != null) {
                Intent intent = new Intent();
                intent.putExtra("talkInfo", talkInfo);
                PopupMenu popupMenu = new PopupMenu(context, view);
                if (talkInfo.talkType != 2) {
                    popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.copy)
                            .setIntent(intent);
                }
                popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.delete)
                        .setIntent(intent);
                popupMenu.getMenu().add(Menu.NONE, 3, Menu.NONE, android.R.string.cancel)
                        .setIntent(intent);
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.show();
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // The item is read back as a Serializable extra. A menu item without one returns
            // false.
            TalkInfo talkInfo = (TalkInfo)(menuItem.getIntent()).getSerializableExtra("talkInfo");
            if (talkInfo ==null) return false;

            if (menuItem.getItemId() == 1) { // copy
                copyMessage(talkInfo);
            } else if (menuItem.getItemId() == 2) { // delete
                confirmDelete(talkInfo);
            }

            return true;
        }

        /**
         * Hides the controls at once and invalidates the row so it redraws. Resend, remove and the
         * layout itself all post the same ResendTalkEvent with the item from tag2.
         */
        private void onResendRemoveClick(View view) {
            resendRemoveLayout.setVisibility(View.GONE);
            View root = (View)view.getTag(R.string.tag1);
            if (root != null) {
                root.invalidate();
            }
            TalkInfo talkInfo = (TalkInfo)view.getTag(R.string.tag2);
            EventBus.getDefault().post(new ResendTalkEvent(talkInfo));
        }

        private void copyMessage(TalkInfo talkInfo) {
            // Copies the raw message text, not the formatted or linkified version, with the nick
            // as the clip label.
            ClipData clipData = ClipData.newPlainText(talkInfo.nick, talkInfo.message);
            ClipboardManager clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setPrimaryClip(clipData);
            UiHelper.showToast(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT);
        }

        /**
         * The delete only happens when the dialog's yes button posts a NoticeEvent DELETE carrying
         * talkKey. Removing the row is left to whoever subscribes.
         */
        private void confirmDelete(TalkInfo talkInfo) {
            DialogInterface.OnClickListener deleteListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            NoticeEvent noticeEvent = new NoticeEvent(NoticeEvent.ActionType.DELETE);
                            noticeEvent.setIntValue(talkInfo.talkKey);
                            EventBus.getDefault().post(noticeEvent);
                        }
                    };

            // the confirmation text is built from the currently bound talk
            String alertMessage = context.getString(R.string.talk_delete_confirm).replace("{1}", this.talkInfo.message);
            // Type-2 messages replace the default text with a fixed photo or message confirmation,
            // so raw coded text is never shown in the dialog.
            if (talkInfo.talkType == 2 && "TALK_GOT_FILE".equals(StringUtil.getCsv(talkInfo.message, 0))) {
                alertMessage = context.getString(R.string.talk_delete_photo_confirm);
            } else if (talkInfo.talkType == 2) {
                alertMessage = context.getString(R.string.talk_delete_message_confirm);
            }

            UiHelper.showAlertDialog(context, context.getString(R.string.talk_delete), alertMessage,
                    deleteListener, UiHelper.EMPTY_LISTENER, android.R.string.yes, android.R.string.no);
        }

        /**
         * Passes CSV field 2 of the tagged item as the url extra and the nick as the title. A view
         * without a tag does nothing.
         */
        public void showPhoto(View v) {
            adapter.logger.d("showPhoto(v)");

            TalkInfo talkInfo = (TalkInfo)v.getTag();
            if (talkInfo != null) {
                String fileName = StringUtil.getCsv(talkInfo.message, 2);
                final Intent intent = new Intent(context, PhotoViewActivity.class);
                intent.putExtra("url", fileName);
                intent.putExtra("title", talkInfo.nick);
                context.startActivity(intent);
            }
        }

        /**
         * Uses getWidth below HONEYCOMB_MR2 and getSize from that level up. Both report the
         * display width in pixels.
         */
        private int getScreenWidth() {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int width = 0;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                width = display.getWidth();
            } else {
                Point size = new Point();
                display.getSize(size);
                width = size.x;
            }
            return width;
        }

        /**
         * The cast truncates: 46dp at density 2.625 gives 120.75, which becomes 120px.
         */
        private int dpToPx(int dp) {
            return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        }

        private Drawable loadIcon(int xmlResId) {
            return FontIconDrawable.inflate(context, xmlResId);
        }

    }
}
