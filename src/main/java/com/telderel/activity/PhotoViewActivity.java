/*
 * Fills a ViewPager from one of three intent extras: a parcelable "photos" list, a "urls" list, or
 * a single "url". For "urls", each address has its final character replaced and is fetched by its
 * own ImageDownloader thread; the listener then updates that page on the UI thread. onPageSelected
 * keeps currentIndex and currentPhoto in step with the page shown, and the delete and default
 * actions use them. Both actions call AccountService with the photo id, or with the url minus its
 * final character when the id is -1; their callbacks show toasts, and the default action also
 * updates the photos, the menu icon, prefs and the member details.
 */
package com.telderel.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.common.helpers.UiHelper;
import com.androidquery.AQuery;
import com.shamanland.fonticon.FontIconDrawable;
import com.telderel.R;
import com.telderel.adapter.PhotoPagerAdapter;
import com.telderel.listener.DownloadListener;
import com.telderel.callback.ResultCallback2;
import com.telderel.event.MemberDetailsEvent;
import com.telderel.domain.MemberDetails;
import com.telderel.domain.Photo;
import com.telderel.domain.Result;
import com.telderel.api.ImageDownloader;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.session.AccountService;
import com.telderel.session.LoginManager;
import com.telderel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * PhotoViewActivity shows photos in a pager with delete and default photo actions. When opened with a single url it just shows the photo w/o any action.
 */
public class PhotoViewActivity extends ActionBarBaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager pager;

    private PhotoPagerAdapter pagerAdapter;

    private ArrayList<Photo> photos;

    /**
     * Index of the page shown, first taken from the "selected" extra, which defaults to 0.
     */
    private int currentIndex;

    private String title;

    private Photo currentPhoto;

    /**
     * Created only when the action items are added to the menu, so it can be null.
     */
    private MenuItem favoriteItem;

    /**
     * True only when the caller passed a "photos" list.
     */
    private boolean fromPhotoList = false;

    /**
     * True only for the single "url" case, which shows the title alone and no actions.
     */
    private boolean singlePhoto = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_photo_view);
        initPhotos();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Multi-photo title is "position/count", plus four spaces and the title when one is set:
        // index 1 of 5 with "Album" gives "2/5    Album".
        setTitle(singlePhoto ? (StringUtil.isEmpty(title) ? "" : title) : String.format(Locale.getDefault(), "%d/%d%s", currentIndex + 1, photos.size(), StringUtil.isEmpty(title) ? "" : new String(new char[4]).replace("\0", " ") + title));
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == 1) {
            this.deletePhoto();
        } else if (item.getItemId() == 2) {
            this.setAsDefaultPhoto();
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        logger.d("onCreateOptionsMenu()");

        // Actions appear only for several photos that came as a "photos" list or when admin mode
        // is on.
        if (!singlePhoto && (fromPhotoList || app.isAdminMode())) {

            MenuItem itemDelete = menu.add(0, 1, 0, "");
            itemDelete.setIcon(FontIconDrawable.inflate(this, R.xml.ic_trash));
            MenuItemCompat.setShowAsAction(itemDelete, MenuItem.SHOW_AS_ACTION_ALWAYS);

            favoriteItem = menu.add(0, 2, 0, "");
            // Icon shows whether the photo selected at menu creation is the default one.
            favoriteItem.setIcon(FontIconDrawable.inflate(this, (currentPhoto != null && currentPhoto.isDefaultPhoto() ? R.xml.ic_favorite_on : R.xml.ic_favorite_off)));
            MenuItemCompat.setShowAsAction(favoriteItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    private void initPhotos() {
        logger.d("PhotoViewActivity.initialize()");

        title = getIntent().getStringExtra("title");

        currentIndex = getIntent().getIntExtra("selected", 0);

        photos = getIntent().getParcelableArrayListExtra("photos");

        if (photos == null) {

            photos = new ArrayList<>();

            if (getIntent().hasExtra("urls")) {

                List<String> photoUrls = getIntent().getStringArrayListExtra("urls");

                for (String url : photoUrls) {

                    // The final character of each url is replaced with "o" before it is shown and
                    // downloaded.
                    Photo photo = new Photo(url.substring(0, url.length() - 1) + "o");
                    photos.add(photo);
                    logger.d("photo: %s", photo.getUrl());

                    DownloadListener listener = new DownloadListener() {
                        @Override
                        public void onDownloaded(boolean success, String result) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pagerAdapter.notifyDataSetChanged();
                                    pager.invalidate();
                                }
                            });
                        }

                        @Override
                        public void onDownloaded(final boolean success, final int index) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Photo photo = photos.get(index);
                                    photo.setLoadedPhoto(success);
                                    photo.setError(!success);

                                    // Read before any change below, so the page view is looked up
                                    // by the url it was shown with.
                                    String url = photos.get(index).getUrl();

                                    if (!success) {
                                        // change url to thumbnail
                                        photos.get(index).setUrl(url.substring(0, url.length() - 1) + "t");
                                    }

                                    View layout = pager.findViewWithTag(url);

                                    if (layout != null) {
                                        AQuery aq = new AQuery(layout);

                                        if(success) {
                                            // On success the downloaded image is taken from the
                                            // cache under that url and faded in.
                                            Bitmap bitmap = PhotoViewActivity.this.query.getCachedImage(url);

                                            if (bitmap != null) {
                                                aq.id(R.id.ivPhoto).progress(R.id.pbLoading).image(bitmap).animate(R.anim.fadein);
                                            }
                                        } else {
                                            aq.id(R.id.ivPhoto).progress(R.id.pbLoading).image(photos.get(index).getUrl()).animate(R.anim.fadein);
                                        }

                                        aq.id(R.id.pbLoading).gone();
                                    }
                                }
                            });
                        }
                    };

                    // Passes the position of the photo just added, e.g. 2 for the third url, so
                    // the callback updates the matching photo.
                    new Thread(new ImageDownloader(activityContext, photo.getUrl(), photos.size() - 1, listener)).start();
                }

            } else {

                singlePhoto = true;
                String url = getIntent().getStringExtra("url");

                // A single url is used exactly as given, with no character replaced.
                Photo photo = new Photo();
                photo.setUrl(url);
                logger.d("photo: %s", url);

                photos.add(photo);
            }

        } else {

            fromPhotoList = true;
        }

        pagerAdapter = new PhotoPagerAdapter(this, photos, R.layout.photo_original);
        pager = (ViewPager) query.id(R.id.viewPager).getView();
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);

        // An out-of-range "selected" leaves currentPhoto null, so both actions do nothing until a
        // page is selected.
        if (currentIndex > -1 && currentIndex < photos.size()) {
            pager.setCurrentItem(currentIndex);
            currentPhoto = photos.get(currentIndex);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // For a position inside the list, e.g. position 2 of 4, the title starts "3/4".
        setTitle(singlePhoto ? (StringUtil.isEmpty(title) ? "" : title) : String.format(Locale.getDefault(), "%d/%d%s", position % photos.size() + 1, photos.size(), StringUtil.isEmpty(title) ? "" : new String(new char[4]).replace("\0", " ") + title));

        // Delete and default always act on the page currently shown, and onResume titles it.
        currentIndex = position;
        currentPhoto = photos.get(position);

        logger.d("onPageSelected(%s)", currentPhoto.getUrl());

        if (favoriteItem != null) {
            // Keeps the star icon matching the default status of the newly shown photo.
            favoriteItem.setIcon(FontIconDrawable.inflate(this, (currentPhoto.isDefaultPhoto() ? R.xml.ic_favorite_on : R.xml.ic_favorite_off)));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void setAsDefaultPhoto() {

        // A photo that is already the default sends no request.
        if (currentPhoto != null && !currentPhoto.isDefaultPhoto()) {

            ResultCallback2 callback = new ResultCallback2() {
                @Override
                public void onResult(Result result) {

                    if (result.success) {
                        UiHelper.showToast(activityContext, R.string.photo_setting_default_succeeded, Toast.LENGTH_SHORT);

                        for (Photo photo : photos) {
                            // Marks as default only the photos whose id matches the current one;
                            // photos known by url alone all have id -1, so there only the current one.
                            photo.setDefaultPhoto(currentPhoto.getPhotoId() == -1 ? photo == currentPhoto
                                    : currentPhoto.getPhotoId() == photo.getPhotoId());
                        }

                        favoriteItem.setIcon(FontIconDrawable.inflate(PhotoViewActivity.this, R.xml.ic_favorite_on));

                        String url = currentPhoto.getUrl();
                        // Drops the final character, e.g. "abco" becomes "abc", and stores that in
                        // prefs and the session's member details.
                        String photo = url.substring(0, url.length() - 1);
                        prefs.edit().putString("member.photo", photo).apply();

                        MemberDetails memberDetails = LoginManager.getInstance().getMemberDetails();
                        memberDetails.setPhoto(photo);
                        logger.d("defaultPhoto: %s", photo);

                        // The MemberDetailsEvent is posted only for a photo that has an id.
                        if (currentPhoto.getPhotoId() != -1) {
                            EventBus.getDefault().post(new MemberDetailsEvent(memberDetails));
                        }

                    } else {
                        UiHelper.showToast(activityContext, R.string.photo_setting_default_fail, Toast.LENGTH_SHORT);
                    }
                }
            };

            AccountService accountService = new AccountService();

            // An id of -1 marks a photo known only by url, so the url without its final character
            // identifies it to the server.
            if (currentPhoto.getPhotoId() == -1) {
                accountService.setDefaultPhoto(currentPhoto.getUrl().substring(0, currentPhoto.getUrl().length() - 1), callback);
            } else {
                accountService.setDefaultPhoto(currentPhoto.getPhotoId(), callback);
            }
        }
    }

    private void deletePhoto() {

        if (currentPhoto != null) {
            showModalProgress(true, R.string.processing);

            ResultCallback2 callback = new ResultCallback2() {
                @Override
                public void onResult(Result result) {

                    // The progress dialog is hidden before any outcome is handled, including
                    // failures.
                    showModalProgress(false);

                    if (result.success) {
                        UiHelper.showToast(activityContext, R.string.photo_deleting_succeeded, Toast.LENGTH_SHORT);

                        // On success the caller gets RESULT_OK and the screen closes; the pager
                        // itself is not updated.
                        setResult(RESULT_OK);
                        finish();

                    } else if ("last_photo".equals(result.reason)) {
                        UiHelper.showToast(activityContext, R.string.photo_deleting_fail_last_photo, Toast.LENGTH_LONG);
                    } else {
                        UiHelper.showToast(activityContext, R.string.photo_deleting_fail, Toast.LENGTH_SHORT);
                    }
                }
            };

            AccountService accountService = new AccountService();

            if (currentPhoto.getPhotoId() == -1) {
                accountService.deletePhoto(currentPhoto.getUrl().substring(0, currentPhoto.getUrl().length() - 1), false, callback);
            } else {
                accountService.deletePhoto(currentPhoto.getPhotoId(), false, callback);
            }
        }
    }
}
