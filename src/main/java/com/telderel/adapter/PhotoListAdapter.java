/*
 * Shows photos in a RecyclerView with an optional selection mode, kept in the adapter's selectable
 * flag and in each Photo's checked state. PhotoViewHolder.build draws the image and check mark
 * from that state. A tap either toggles selection or, outside selection mode, posts a PhotoEvent
 * on the default EventBus carrying the adapter's member id. A long press switches the whole
 * adapter into selection mode and posts a PhotoActionEvent, and in single-select mode a tap also
 * unchecks the other photos and redraws the list.
 */
package com.telderel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.common.helpers.AppLogger;
import com.telderel.R;
import com.telderel.event.PhotoActionEvent;
import com.telderel.event.PhotoEvent;
import com.telderel.domain.Photo;
import com.telderel.global.Application;
import com.telderel.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.PhotoViewHolder> {

    private List<Photo> photos;
    private Context context;
    private int layoutId;
    private boolean selectable;
    /**
     * When false, checking one photo unchecks all photos with a different id.
     */
    private boolean multiSelect = false;
    private AppLogger logger;
    /**
     * Copied into every PhotoEvent the holders post; it stays 0 until setMemberId is called.
     */
    private int memberId;

    public PhotoListAdapter(Context context, List<Photo> photos, int layout, boolean selectable, boolean multiSelect) {
        this.context = context;
        this.photos = photos;
        this.layoutId = layout;
        this.selectable = selectable;
        this.multiSelect = multiSelect;
        logger = Application.getInstance().logger;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        // Each holder keeps this adapter to read the selection flags and photo list and to trigger
        // redraws.
        return new PhotoViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        Photo photo = photos.get(position);
        holder.build(photo);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    /**
     * Leaving selection mode clears every photo's checked state, while entering it keeps the
     * current checks. Nothing is redrawn here, so bound rows keep their old marks until the
     * adapter is notified.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        if (!selectable) {
            for (Photo p : photos) {
                p.setChecked(false);
            }
        }
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getMemberId() {
        return memberId;
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public Photo photo;
        private PhotoListAdapter adapter;
        private final View rootView;
        private AQuery query;
        private LinearLayout photoLayout;
        private ImageView photoView;
        private ImageView checkedView;
        private ProgressBar loadingBar;

        public PhotoViewHolder(View view, PhotoListAdapter adapter) {
            super(view);
            this.adapter = adapter;
            this.rootView = view;
            this.rootView.setOnClickListener(this);
            this.rootView.setOnLongClickListener(this);
            query = new AQuery(view);
            photoLayout = (LinearLayout) view.findViewById(R.id.llProfilePhoto);
            photoView = (ImageView) view.findViewById(R.id.ivPhoto);
            checkedView = (ImageView) view.findViewById(R.id.ivChecked);
            loadingBar = (ProgressBar) view.findViewById(R.id.pbLoading);
        }

        public void build(Photo photo) {
            this.photo = photo;

            // A bitmap the Photo holds in memory wins over its URL. Otherwise a missing URL or an
            // unloaded photo shows the placeholder, hiding the loading bar only when there is no
            // URL. A loaded photo is read from the AQuery cache by its plain URL and falls back to
            // the placeholder on a miss.
            if (this.photo.getBitmap() == null) {
                if (StringUtil.isEmpty(this.photo.getUrl()) || !this.photo.isLoadedPhoto()) {
                    photoLayout.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);

                    if (StringUtil.isEmpty(this.photo.getUrl())) {
                        loadingBar.setVisibility(View.GONE);
                    }
                } else {
                    Bitmap thumb = query.getCachedImage(this.photo.getUrl());
                    if (thumb == null) {
                        photoLayout.setVisibility(View.VISIBLE);
                        photoView.setVisibility(View.GONE);
                    } else {
                        photoView.setImageBitmap(thumb);
                        photoView.setVisibility(View.VISIBLE);
                        photoLayout.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                    }
                }
            } else {
                photoLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                photoView.setImageBitmap(this.photo.getBitmap());
                photoView.setVisibility(View.VISIBLE);
            }

            // The check mark is shown only in selection mode, drawn on or off from the photo's
            // checked flag.
            if (adapter.selectable) {
                checkedView.setImageResource((this.photo.isChecked()) ?
                        R.drawable.ic_photo_check_on : R.drawable.ic_photo_check_off);
                checkedView.setVisibility(View.VISIBLE);
            } else {
                checkedView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            if (adapter.selectable) {
                // Toggles the flag and updates this row's mark at once. An event is posted only
                // when the photo becomes checked, so unchecking posts nothing.
                boolean selected = this.photo.isChecked();

                this.photo.setChecked(!selected);
                checkedView.setImageResource((!selected) ?
                        R.drawable.ic_photo_check_on : R.drawable.ic_photo_check_off);
                adapter.logger.d("selectedPhoto: %s", new Object[]{this.photo.getUniqueId()});
                if (this.photo.isChecked()) {
                    PhotoEvent event = new PhotoEvent(this.photo);
                    event.setMemberId(adapter.getMemberId());
                    EventBus.getDefault().post(event);
                }

                // In single select, every photo whose id differs from the clicked one is
                // unchecked, then the whole list is redrawn so their marks clear; entries sharing
                // the clicked id keep their state.
                if (!adapter.multiSelect) {
                    for (Photo p : adapter.photos) {
                        if (p.getPhotoId() != this.photo.getPhotoId()) {
                            p.setChecked(false);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Outside selection mode every tap posts the photo as a PhotoEvent.
                PhotoEvent event = new PhotoEvent(this.photo);
                event.setMemberId(adapter.getMemberId());
                EventBus.getDefault().post(event);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            adapter.logger.d("onLongClick");
            // The pressed photo is checked before the mode is enabled, and setSelectable(true)
            // keeps existing checks, so it stays selected; the redraw then shows marks on all
            // rows. Returning true consumes the press, so no click follows.
            this.photo.setChecked(true);
            adapter.setSelectable(true);
            adapter.notifyDataSetChanged();
            EventBus.getDefault().post(new PhotoActionEvent(PhotoActionEvent.Mode.ENABLED));
            return true;
        }
    }
}
