/*
 * Shows each member as a photo cell, using only thumbnails already in AQuery's cache and never
 * starting a download. getView builds or recycles a LinearLayout row that wraps the inflated
 * layout, and the row's MemberPhotoHolder switches between the placeholder layout, the progress
 * bar and the image according to the member's photo URL and loadedPhoto flag.
 */
package com.telderel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telderel.R;
import com.telderel.domain.MemberInfo;
import com.telderel.global.Application;
import com.telderel.util.StringUtil;
import com.androidquery.AQuery;
import com.common.helpers.AppLogger;

import java.util.List;

public class TtimeMemberAdapter extends ArrayAdapter<MemberInfo> {

    private AppLogger logger;
    private int layoutResId = 0;

    public TtimeMemberAdapter(Context context, int layoutResId, List<MemberInfo> objects) {
        super(context, layoutResId, objects);
        this.layoutResId = layoutResId;
        this.logger = Application.getInstance().logger;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout container;
        MemberPhotoHolder holder;

        // As in the comment adapter, the wrapper is the row view, and a recycled row is assumed to
        // carry a MemberPhotoHolder as its tag.
        if (convertView == null) {
            container = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(layoutResId, container, true);
            holder = new MemberPhotoHolder(container);
            container.setTag(holder);
        } else {
            container = (LinearLayout) convertView;
            holder = (MemberPhotoHolder) container.getTag();
        }

        // With no items getItem is not called and the row is returned unfilled.
        if (getCount() > 0) {
            holder.bind(getItem(position));
        }

        return container;
    }

    private class MemberPhotoHolder {

        private MemberInfo member;
        private AQuery query;
        private ImageView photoView;
        private LinearLayout photoLayout;
        private ProgressBar progressBar;

        private MemberPhotoHolder(View view) {
            this.query = new AQuery(view);

            photoLayout = (LinearLayout) view.findViewById(R.id.llProfilePhoto);
            progressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
            photoView = (ImageView) view.findViewById(R.id.ivPhoto);
        }

        void bind(MemberInfo member) {
            this.member = member;

            // The placeholder shows until a photo URL exists and loadedPhoto is set. The progress
            // bar is hidden only when there is no URL; otherwise it keeps its current state.
            if (StringUtil.isEmpty(this.member.getPhoto()) || !this.member.loadedPhoto) {
                photoLayout.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.GONE);
                if (StringUtil.isEmpty(this.member.getPhoto())) {
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                // getCachedImage looks up the thumbnail URL (the photo plus "t") in AQuery's cache
                // without fetching it, and returns null on a miss.
                Bitmap thumbBitmap = query.getCachedImage(this.member.getPhoto() + "t");
                if (thumbBitmap == null) {
                    // A cache miss falls back to the placeholder and leaves the progress bar as it
                    // is.
                    photoLayout.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);
                } else {
                    photoView.setImageBitmap(thumbBitmap);
                    photoView.setVisibility(View.VISIBLE);
                    photoLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }
}
