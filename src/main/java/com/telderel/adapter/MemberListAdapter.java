/*
 * Binds a list of members into RecyclerView rows, drawing an entry that carries a native ad as a
 * sponsored row instead of a profile card. onBindViewHolder hands the member at the position to
 * MemberViewHolder.build, which either calls buildAd or fills in photo, nick, age and photo count
 * and wires clicks to open ProfileActivity. Holders are recycled between member rows and ad rows,
 * so each path resets what the other changed: the AdChoicesView at child 0 of the row parent, the
 * frame color, and the visibility of the photo, placeholder and loading bar. The context passed to
 * the most recent constructor is kept in a static field that all holders share for color lookups
 * and ad views.
 */
package com.telderel.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.common.helpers.AppLogger;
import com.beardedhen.androidbootstrap.AwesomeTextView;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.telderel.R;
import com.telderel.activity.ProfileActivity;
import com.telderel.domain.MemberInfo;
import com.telderel.global.Application;
import com.telderel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.MemberViewHolder> {

    /**
     * Static so the static nested holder can read it; each new adapter overwrites it, so all
     * holders use the context given most recently.
     */
    private static Context appContext;
    private List<MemberInfo> members;
    private AppLogger logger;

    public MemberListAdapter(Context context, List<MemberInfo> members) {
        appContext = context;
        this.members = members;
        logger = Application.getInstance().logger;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_member, parent, false);

        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        MemberInfo member;
        // A position outside the list yields null, which build ignores, so the holder keeps
        // whatever it showed before.
        if (position > -1 && position < members.size()) {
            member = members.get(position);
        } else {
            member = null;
        }

        holder.build(member);
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    public static class MemberViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        public MemberInfo member;
        private AQuery query;
        private LinearLayout profilePhotoLayout;
        private AwesomeTextView photoIcon;
        private RelativeLayout photoFrame;
        private ImageView photoView;
        private TextView nickView;
        private TextView photoCountView;
        private AwesomeTextView photoCountIcon;
        private ProgressBar loadingBar;
        private RelativeLayout memberParent;

        private AppLogger logger = Application.getInstance().logger;

        public MemberViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            query = new AQuery(rootView);
            memberParent = (RelativeLayout) rootView.findViewById(R.id.rlMemberParent);
            profilePhotoLayout = (LinearLayout) rootView.findViewById(R.id.llProfilePhoto);
            photoIcon = (AwesomeTextView) rootView.findViewById(R.id.atvPhoto);
            photoFrame = (RelativeLayout) rootView.findViewById(R.id.ivPhotoFrame);
            photoView = (ImageView) rootView.findViewById(R.id.ivPhoto);
            nickView = (TextView) rootView.findViewById(R.id.tvNick);
            photoCountView = (TextView) rootView.findViewById(R.id.tvPhotoCount);
            photoCountIcon = (AwesomeTextView) rootView.findViewById(R.id.fatPhoto);
            loadingBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        }

        /**
         * Null input is ignored. Entries with an ad go to buildAd, and all others are drawn as a
         * member card; the remembered member is what the click listener sends later.
         */
        public void build(MemberInfo member) {
            if (member != null) {
                this.member = member;
                if (this.member.getAd() != null) {
                    buildAd(this.member.getAd());
                } else {
                    // A recycled holder may still hold the AdChoicesView that buildAd put at index
                    // 0. It is matched by simple class name and removed so member rows show no ad
                    // marker. This relies on the parent having at least one child.
                    View adView = memberParent.getChildAt(0);
                    if ("AdChoicesView".equals(adView.getClass().getSimpleName())) {
                        memberParent.removeView(adView);
                    }

                    photoFrame.setBackgroundColor(
                            ContextCompat.getColor(appContext, R.color.memberListItemBackgroundColor));

                    // Without a photo URL, or before the photo is marked loaded, the placeholder
                    // is shown. The loading bar is hidden only when there is no URL at all; a URL
                    // that is not yet loaded leaves the bar as it is.
                    if (StringUtil.isEmpty(this.member.getPhoto()) || !this.member.loadedPhoto) {
                        profilePhotoLayout.setVisibility(View.VISIBLE);
                        photoView.setVisibility(View.GONE);

                        if (StringUtil.isEmpty(this.member.getPhoto())) {
                            loadingBar.setVisibility(View.GONE);
                        }
                    } else {
                        // The thumbnail is read from the AQuery cache under the photo URL with "t"
                        // appended. A cache miss falls back to the placeholder even though the
                        // photo counts as loaded.
                        Bitmap thumb = query.getCachedImage(this.member.getPhoto() + "t");
                        if (thumb == null) {
                            profilePhotoLayout.setVisibility(View.VISIBLE);
                            photoView.setVisibility(View.GONE);
                        } else {
                            photoView.setImageBitmap(thumb);
                            photoView.setVisibility(View.VISIBLE);
                            profilePhotoLayout.setVisibility(View.GONE);
                            loadingBar.setVisibility(View.GONE);
                        }
                    }

                    // An age of zero or less shows the nick alone; otherwise nick "sky" with age
                    // 25 becomes "sky (25)".
                    if (this.member.getAge() <= 0) {
                        nickView.setText(this.member.getNick());
                    } else {
                        nickView.setText(String.format("%s (%d)", this.member.getNick(), this.member.getAge()));
                    }

                    // The count icon and the number are hidden together only for exactly zero
                    // photos; any other count, negative included, is shown.
                    if (this.member.getPhotoCount() == 0) {
                        photoCountIcon.setVisibility(View.GONE);
                        photoCountView.setVisibility(View.GONE);
                    } else {
                        photoCountIcon.setVisibility(View.VISIBLE);
                        photoCountView.setVisibility(View.VISIBLE);
                        photoCountView.setText(Integer.toString(this.member.getPhotoCount()));
                    }

                    // The listener reads the holder's member field at click time, so after a
                    // rebind it sends the newest member, under the "path" extra with caller
                    // "memberList", to ProfileActivity.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context context = v.getContext();
                            Intent intent = new Intent(context, ProfileActivity.class);
                            intent.putExtra("path", MemberViewHolder.this.member);
                            intent.putExtra("caller", "memberList");
                            context.startActivity(intent);
                        }
                    };

                    // The same listener goes on the row parent, the root and the photo icon, so a
                    // tap on any of them opens the profile.
                    memberParent.setOnClickListener(listener);
                    rootView.setOnClickListener(listener);
                    photoIcon.setOnClickListener(listener);
                }
            }
        }

        /**
         * Reuses the member row widgets: the ad icon goes in the photo view, the ad subtitle in
         * the nick view and the sponsored label in the photo count view, with the ad background
         * color on the frame.
         */
        public void buildAd(NativeAd ad) {
            photoCountIcon.setVisibility(View.GONE);
            profilePhotoLayout.setVisibility(View.GONE);

            loadingBar.setVisibility(View.GONE);
            photoCountView.setText(R.string.ad_sponsored);
            photoCountView.setVisibility(View.VISIBLE);
            nickView.setText(ad.getAdSubtitle());

            photoFrame.setBackgroundColor(
                    ContextCompat.getColor(appContext, R.color.memberListAdBackgroundColor));

            // An AdChoicesView is inserted at index 0 only when child 0 is not already one, so
            // rebinding an ad row does not stack markers.
            View adChoiceView = memberParent.getChildAt(0);
            if (!"AdChoicesView".equals(adChoiceView.getClass().getSimpleName())) {
                adChoiceView = new AdChoicesView(appContext, ad, true);
                memberParent.addView(adChoiceView, 0);
                logger.d("attached AdChoicesView");
            }

            NativeAd.downloadAndDisplayImage(ad.getAdIcon(), photoView);
            photoView.setVisibility(View.VISIBLE);

            // Clears any interaction registration this ad had before registering it again on this
            // root, with only the row parent listed as clickable.
            ad.unregisterView();

            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(memberParent);
            ad.registerViewForInteraction(rootView, clickableViews);
        }
    }
}
