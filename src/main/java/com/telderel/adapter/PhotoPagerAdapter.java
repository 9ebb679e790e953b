/*
 * Supplies ViewPager pages, one per photo, each inflated from the given layout and filled from the
 * AQuery cache by the photo's URL. Pages are added and removed as plain views. Because every item
 * reports POSITION_NONE, the pager rebuilds all its pages whenever it is notified of a change, and
 * no state is saved or restored.
 */
package com.telderel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telderel.R;
import com.telderel.domain.Photo;

import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {
    
    private Context context;
    private List<Photo> photos;
    private final int layoutId;
    
    public PhotoPagerAdapter(Context context, List<Photo> photos, int layoutId) {
        this.context = context;
        this.photos = photos;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        // A null list counts as no pages.
        return photos == null ? 0 : photos.size();
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the page view itself as its key.
        return view == ((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Inflated without a parent, then added to the container below at index 0.
        View view = inflater.inflate(layoutId, null);
        
        if (photos != null) {
            String url = photos.get(position).getUrl();
            
            AQuery query = new AQuery(view);
            // Only an image already in the cache is shown, with a fade-in and the progress bar
            // hidden. On a miss the page keeps the layout's default state, progress bar included.
            Bitmap bm = query.getCachedImage(url);
            if (bm != null) {
                query.id(R.id.ivPhoto).progress(R.id.pbLoading).image(bm)
                        .animate(R.anim.fadein);
                
                query.id(R.id.pbLoading).gone();
            }
            
            // The page is tagged with its URL; with a null photo list it stays untagged and empty.
            view.setTag(url);
        }
        
        container.addView(view, 0);
        return view;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) { }

    @Override
    public Parcelable saveState() {
        return null;
    }
    
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) { }

    @Override
    public void startUpdate(ViewGroup container) { }
}
