/*
 * Builds the screen for writing a new post or editing one, holding text, at most one image and at
 * most one link preview. onCreate installs FunLayout and calls initialize. If no member details
 * exist, initialize sends the user to LoginActivity with request 9009; otherwise it wires the
 * views, fills them from a "fun" extra (edit mode) or a share intent, and starts loading gallery
 * thumbnails behind a storage permission check. Thumbnails come from one MediaStore cursor in
 * pages of 20, first in loadGalleryPhotos and then in the scroll listener, both advancing the
 * shared lastLoadedIndex. Typing a URL reads page metadata on a worker thread to attach a link
 * preview. Saving runs choosePostType and then post, which sends text-only posts and edits through
 * FunApi and image posts as an AQuery multipart request, both ending in onResult.
 */
package com.telderel.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.common.helpers.UiHelper;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.loopj.android.http.PersistentCookieStore;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.shamanland.fonticon.FontIconDrawable;
import com.telderel.R;
import com.telderel.adapter.PhotoListAdapter;
import com.telderel.api.FunApi;
import com.telderel.callback.ResultCallback2;
import com.telderel.event.FunEvent;
import com.telderel.event.PhotoEvent;
import com.telderel.domain.Fun;
import com.telderel.domain.Link;
import com.telderel.domain.Photo;
import com.telderel.domain.Result;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.session.LoginManager;
import com.telderel.util.DateUtil;
import com.telderel.util.DeviceInfo;
import com.telderel.util.LinkExtractor;
import com.telderel.util.MediaPathResolver;
import com.telderel.util.StringUtil;
import com.telderel.util.meta.PageMetaReader;
import com.telderel.view.WrapContentLinearLayoutManager;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 펀 등록 화면 클래스
 */

@SuppressWarnings({ "deprecation", "unused" })
public class FunWriteActivity extends ActionBarBaseActivity implements TextWatcher, ResultCallback2 {

    /** 툴바 관련 */
    private Toolbar toolbar;

    /** 펀 정보 */
    private EmojiconEditText contentsEditText;  // 내용

    /** 링크 */
    private Link link;

    /** 선택한 사진 정보 */
    private Photo selectedPhoto;

    /** 갤러리 사진 정보 */
    private List<Photo> photos;

    /** 갤러리 어댑터 */
    private PhotoListAdapter photoAdapter;

    /** 갤러리 Recycler View */
    private RecyclerView photoRecyclerView;

    /** 새로고침 */
    private SwipeRefreshLayout swipeRefresh;

    /** 갤러리에 입력한 데이터 컬럼 인덱스 */
    private int lastLoadedIndex = -1, dataColumnIndex = -1, idColumnIndex = -1;

    /** 사진 개수 */
    private int photoCount;

    /** 갤러리에서 미디어를 읽어올 커서 */
    private Cursor mediaCursor;


    // Set by post before a request starts and cleared by onResult and onUploadedImage, so a second
    // tap on save while a request is in flight only logs and sends nothing.
    private boolean isPosting = false;

    // Post passed in the "fun" extra. Non-null means edit mode, which hides the photo and link
    // delete buttons and the tools area, and makes post call FunApi.edit instead of creating a
    // post.
    private Fun fun;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Entry animation; finish plays the matching exit pair.
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

        // The root is the inner FunLayout, so its onMeasure can hide or show the tools area as the
        // window height changes. initialize must run after this because it looks views up by id.
        setContentView(new FunLayout(this, null));
        initialize();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    public void onDestroy() {
        // The gallery cursor stays open between pages for the scroll listener, so it is closed
        // only here or when loadGalleryPhotos replaces it.
        if (mediaCursor != null && !mediaCursor.isClosed())
            mediaCursor.close();

        int activityCount = app.getActivityCount();
        logger.d("activityCount: %d", activityCount);
        // When the application object reports a count of 1, LauncherActivity is started before
        // this screen goes away.
        if (activityCount == 1)
            startActivity(new Intent(this, LauncherActivity.class));
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9009 is the request code initialize uses for LoginActivity. After a successful login
        // initialize runs again, now finds member details and does the normal setup; any other
        // result leaves the views without that setup.
        if (requestCode == 9009 && resultCode == RESULT_OK)
            initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // With unsaved text, a link or a photo, the back key opens the save prompt instead. super
        // isn't called, so the default back handling doesn't start and the screen stays open until
        // a dialog button is chosen.
        if (keyCode == KeyEvent.KEYCODE_BACK && hasContent()) {
            showConfirmPostDialog();
            ret = false;
        }
        else
            ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button follows the same rule as back: prompt when hasContent is true, otherwise
        // close. Id 1 is the save item added in onCreateOptionsMenu.
        if (item.getItemId() == android.R.id.home) {
            if (hasContent())
                showConfirmPostDialog();
            else
                finish();
        }
        else if (item.getItemId() == 1)
            choosePostType();
        // Every item is reported as handled, including ids this method doesn't match.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save item gets id 1, which onOptionsItemSelected matches to start posting.
        MenuItem saveItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.save)
                .setIcon(FontIconDrawable.inflate(this, R.xml.ic_save));
        MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    // Receives a gallery pick through EventBus on the main thread. The picked file is test-decoded
    // by isValidImage. An unreadable file is rejected with a toast and the selection cleared;
    // otherwise its path is shown in the photo area and later uploaded by post.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PhotoEvent event) {
        logger.d("onEventMainThread(PhotoSelectedEvent event)");

        if (event != null) {
            selectedPhoto = event.getPhoto();
            if (!isValidImage(selectedPhoto.getUniqueId())) {
                toast(R.string.invalid_image);
                selectedPhoto = null;
            }
            else
                displayImage(selectedPhoto.getUniqueId());
        }
    }

    /**
     * 초기화 메소드
     */
    @SuppressWarnings("deprecation")
    private void initialize() {
        // Sets up the screen once a member is logged in. The order matters: the recycler view and
        // photos list must exist before checkPhotoPermission can load thumbnails, and
        // contentsEditText must be found before the edit or share branch writes text into it.
        logger.d("FunWriteActivity.initialize()");

        if (LoginManager.getInstance().getMemberDetails() == null)
            startActivityForResult(new Intent(this, LoginActivity.class), 9009);
        else {
            // Default result for the caller. Only a successful onResult replaces it with
            // RESULT_OK, so backing out or a failed post reports a cancel.
            setResult(RESULT_CANCELED);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }

            // 제목 설정
            query.id(R.id.tvTitle).text(R.string.fun_write_label);

            // 갤러리 리스트 뷰 설정
            setupRecyclerView();

            // 컨텐츠 입력 EditText 초기화
            contentsEditText = (EmojiconEditText) query.id(R.id.etContents).getEditText();
            // This activity is its own TextWatcher; afterTextChanged looks for a URL in the text
            // to build a link preview.
            contentsEditText.addTextChangedListener(this);

            // 사진 표시부 초기화
            query.id(R.id.rlPhoto).gone();
            // The click handler is given by method name, so onClickDeletePhoto must stay public,
            // take a View and keep this exact name; the same holds for onClickDeleteLink below.
            // The photo and link areas start hidden and are shown by displayImage, displayBitmap
            // and displayLink.
            query.id(R.id.ivDeletePhoto).image(getFontIcon(R.xml.ic_close_link)).clicked(this, "onClickDeletePhoto");

            // 링크부 초기화
            query.id(R.id.rlLink).gone();
            query.id(R.id.ivDeleteLink).image(getFontIcon(R.xml.ic_close_link)).clicked(this, "onClickDeleteLink");

            checkPhotoPermission();

            // Get intent, action and MIME type
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            // A "fun" extra means an existing post is being edited, and it takes priority over any
            // share action in the same intent.
            fun = (Fun) intent.getSerializableExtra("fun");

            if (fun != null) {
                contentsEditText.setText(fun.getContents());
                if (!StringUtil.isEmpty(fun.getAttach())) {
                    // The attachment is a path relative to the app's base file URL. An image
                    // already cached by AQuery is shown as a bitmap. Otherwise the full URL goes
                    // to displayImage, which loads it over the network because it matches the
                    // http(s) pattern.
                    Bitmap cachedImage = query.getCachedImage(app.getBaseFileUrl() + fun.getAttach());
                    if (cachedImage == null)
                        //noinspection deprecation
                        displayImage(app.getBaseFileUrl() + fun.getAttach());
                    else
                        displayBitmap(cachedImage);
                }
                if (!StringUtil.isEmpty(fun.getLink())) {
                    // The stored link string is parsed back into a Link; when that yields null,
                    // the post is edited without a preview.
                    link = Link.getInstance(fun.getLink());
                    if (link != null)
                        displayLink(link);
                }
            }
            else if (Intent.ACTION_SEND.equals(action) && type != null) {
                // Shared plain text goes into the editor, where afterTextChanged may turn a URL in
                // it into a preview. Shared images become the selected photo, and of several
                // shared images only the first is used.
                if ("text/plain".equals(type))
                    loadSharedText(intent);
                else if (type.startsWith("image/"))
                    loadSharedImage(intent);
            }
            else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                if (type.startsWith("image/"))
                    loadSharedImages(intent);
            }

            // The tools area and anonymous switch stay only for a new post when storage can be
            // read: below Android M, where the permission is granted at install, or when it is
            // already granted. In edit mode or without the permission the tools are hidden, and
            // the switch becomes invisible, keeping its space. The unconditional
            // checkPhotoPermission call above has already run by then.
            if (fun == null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
                checkPhotoPermission();
            else {
                setToolsVisible(false);
                query.id(R.id.swAnonymous).invisible();
            }

            // Puts the cursor after the last character of text filled in from an edited post or a
            // share.
            if (contentsEditText.getText().toString().length() > 0)
                contentsEditText.setSelection(contentsEditText.getText().toString().length());

            if (app.isAdminMode())
                query.id(R.id.etContents).textColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * 갤러리 리스트 초기화
     */
    private void setupRecyclerView() {
        // The adapter holds this same photos list, so loadGalleryPhotos and the scroll listener
        // add items to it and only need notifyDataSetChanged afterwards.
        photos = new ArrayList<>();
        photoAdapter = new PhotoListAdapter(this, photos, R.layout.list_albume, true, false);

        photoRecyclerView = (RecyclerView) query.id(R.id.rvPhoto).getView();
        photoRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        photoRecyclerView.setAdapter(photoAdapter);
        photoRecyclerView.addOnScrollListener(scrollListener);

        swipeRefresh = (SwipeRefreshLayout) query.id(R.id.swipeContainer).getView();
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                logger.d("onRefresh()");

                // Resetting to -1 makes loadGalleryPhotos clear the list and start again from the
                // newest image. The reload goes through the permission check again, so a
                // permission granted in settings since the last check takes effect here.
                lastLoadedIndex = -1;
                checkPhotoPermission();
            }
        });
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeRefresh.setDistanceToTriggerSync(20);
    }

    // Fills the editor from a shared text extra; an empty or missing extra leaves it untouched.
    private void loadSharedText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!StringUtil.isEmpty(sharedText))
            contentsEditText.setText(sharedText);
    }

    // The content Uri is turned into a file path, because displayImage and the upload in post work
    // with paths stored as the Photo's unique id. Unlike gallery picks, no decode test is run
    // here.
    private void loadSharedImage(Intent intent) {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            String path = MediaPathResolver.getInstance().getRealPathFromUri(activityContext, uri);
            //noinspection deprecation
            displayImage(path);
            selectedPhoto = new Photo();
            selectedPhoto.setUniqueId(path);
        }
    }

    // Same as loadSharedImage, for the first Uri of a multiple share; a null or empty list changes
    // nothing.
    private void loadSharedImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null && imageUris.size() > 0) {
            String path = MediaPathResolver.getInstance().getRealPathFromUri(activityContext, imageUris.get(0));
            //noinspection deprecation
            displayImage(path);
            selectedPhoto = new Photo();
            selectedPhoto.setUniqueId(path);
        }
    }

    // Pages further thumbnails in as the horizontal list is scrolled to its end. It acts only
    // after a first page has loaded (lastLoadedIndex isn't -1), and reads from mediaCursor,
    // photoCount and the column indexes that loadGalleryPhotos set.
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int visibleItemCount = recyclerView.getChildCount();
            int totalItemCount = recyclerView.getLayoutManager().getItemCount();
            int pastVisibleItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

            // The end is reached when the first visible position plus the children on screen
            // covers the adapter count. For example, with 20 items, the first visible at 15 and 5
            // on screen, 15 + 5 >= 20 loads the next page.
            if (lastLoadedIndex != -1 && (pastVisibleItems + visibleItemCount) >= totalItemCount) {
                // Each pass takes up to 20 rows. With 45 images the pages hold rows 0 to 19, 20 to
                // 39 and 40 to 44. lastLoadedIndex still rises by 20 per pass, to 59 here, and
                // later passes add nothing.
                for (int i = 0; i < 20; i++) {
                    lastLoadedIndex++;
                    if (lastLoadedIndex < photoCount) {
                        mediaCursor.moveToPosition(lastLoadedIndex);

                        int imageId = mediaCursor.getInt(idColumnIndex);
                        String path = mediaCursor.getString(dataColumnIndex);

                        Photo photo = new Photo();
                        // Thumbnails are MediaStore's smallest kind, fetched by image id; the file
                        // path is kept in the unique id for display and upload.
                        photo.setBitmap(MediaStore.Images.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null));
                        photo.setPhotoId(imageId);
                        photo.setUniqueId(path);
                        photos.add(photo);
                    }
                }
                photoAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    };

    private void checkPhotoPermission() {
        // Skips a new check while Dexter still has one open; initialize can call this twice in a
        // row.
        if (!Dexter.isRequestOngoing()) {
            MultiplePermissionsListener dialogPermissionListener = new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // With the permission, the first or next page of thumbnails is loaded. Without
                    // it, the list is hidden and tagged "disabled", which stops FunLayout from
                    // toggling the tools area, and a snackbar offers the app's system settings
                    // screen.
                    if (report.areAllPermissionsGranted()) {
                        loadGalleryPhotos();
                    }
                    else {
                        //noinspection deprecation
                        query.id(R.id.rvPhoto).tag("disabled").gone();
                        Snackbar snackbar = Snackbar.make(
                                findViewById(android.R.id.content),
                                R.string.permission_read_external_storage,
                                Snackbar.LENGTH_LONG);
                        snackbar.setAction(R.string.menu_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + activityContext.getPackageName()));
                                // The settings screen is opened as a new task kept out of history
                                // and recents.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(intent);
                            }
                        }).show();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list,
                                                               PermissionToken token) {
                    // The request continues at once, with no explanation shown first.
                    token.continuePermissionRequest();
                }
            };

            // READ_EXTERNAL_STORAGE exists from Jelly Bean on; earlier versions load without a
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                Dexter.checkPermissions(dialogPermissionListener, Manifest.permission.READ_EXTERNAL_STORAGE);
            else
                loadGalleryPhotos();
        }
    }

    /**
     * 갤러리 사진 리스트 읽어오기
     */
    private void loadGalleryPhotos() {
        // A value of -1 means start over, so the list is emptied. Otherwise the list is kept and
        // the rows after lastLoadedIndex are appended from the new cursor.
        if (lastLoadedIndex == -1)
            photos.clear();

        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        // Rows come newest ID first, so the first page shows the most recently added images. A
        // cursor of an earlier load is closed first.
        if (mediaCursor != null && !mediaCursor.isClosed())
            mediaCursor.close();
        mediaCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID + " DESC");

        if (mediaCursor != null && mediaCursor.moveToFirst()) {
            // Column indexes are stored in fields for the scroll listener, which reads later pages
            // from the same cursor.
            dataColumnIndex = mediaCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            idColumnIndex = mediaCursor.getColumnIndex(MediaStore.Images.Media._ID);

            photoCount = mediaCursor.getCount();

            // Takes up to 20 rows from lastLoadedIndex + 1, so rows 0 to 19 after a reset. With 7
            // images only rows 0 to 6 are added, and lastLoadedIndex still ends at 19.
            for (int i = 0; i < 20; i++) {
                lastLoadedIndex++;
                if (lastLoadedIndex < photoCount) {
                    mediaCursor.moveToPosition(lastLoadedIndex);

                    int imageId = mediaCursor.getInt(idColumnIndex);
                    String path = mediaCursor.getString(dataColumnIndex);

                    Photo photo = new Photo();
                    photo.setBitmap(MediaStore.Images.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null));
                    photo.setPhotoId(imageId);
                    photo.setUniqueId(path);
                    photos.add(photo);
                }
            }
            photoAdapter.notifyDataSetChanged();
        }
        // The refresh spinner is stopped even when the query returned no cursor or no rows.
        swipeRefresh.setRefreshing(false);
    }

    // True when there is text, a link preview or a selected photo, the same test post uses before
    // sending. Back and Up use it to decide whether to prompt.
    private boolean hasContent() {
        boolean ret = false;
        if ((contentsEditText != null && !StringUtil.isEmpty(contentsEditText.getText())) || link != null || selectedPhoto != null)
            ret = true;

        return ret;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        final String contents = s.toString();
        // Looks for a URL only while no link is attached and the preview area is hidden, since the
        // screen holds a single link.
        if (!StringUtil.isEmpty(contents) && link == null) {
            logger.d("contents: %s", contents);

            boolean linkVisible = query.id(R.id.rlLink).getView().getVisibility() == View.VISIBLE;

            if (!linkVisible) {
                LinkExtractor extractor = new LinkExtractor();
                final List<String> urls = extractor.extractHTMLLinks(contents);
                if (urls.size() > 0) {
                    // Network reads can't run on the main thread, so the first URL's page metadata
                    // is read on a new thread. Each edit that still contains a URL while no link
                    // is set starts another thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                logger.d("url: %s", urls.get(0));
                                PageMetaReader metaReader = new PageMetaReader(urls.get(0), true);
                                String title = metaReader.getContent("title");
                                String description = metaReader.getContent("description");

                                logger.d("title: %s", title);
                                logger.d("description: %s", description);

                                // A link preview is only attached when both title and description
                                // were found. Otherwise the text and views stay unchanged. The
                                // link is set on the UI thread, by the first fetch to get there.
                                if (!StringUtil.isEmpty(title) && !StringUtil.isEmpty(description)) {
                                    final Link found = new Link();

                                    found.setTitle(title);
                                    found.setDescription(description);
                                    found.setImage(metaReader.getContent("image"));
                                    found.setSite(metaReader.getContent("site_name"));
                                    found.setUrl(metaReader.getOriginalUrl());

                                    logger.d("site: %s", found.getSite());
                                    logger.d("image: %s", found.getImage());
                                    logger.d("getOriginalUrl: %s", found.getUrl());

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (link != null)
                                                return;
                                            link = found;
                                            displayLink(link);
                                            // The URL text is removed from the editor once it
                                            // becomes a preview, using the text captured when this
                                            // fetch began. That setText fires afterTextChanged
                                            // again, which stops at once because link is now set.
                                            contentsEditText.setText(contents.replace(urls.get(0), ""));
                                            if (contentsEditText.getText().toString().length() > 0)
                                                contentsEditText.setSelection(contentsEditText.getText().toString().length() - 1);
                                        }
                                    });
                                }
                            }
                            catch (Exception e) {
                                // A failed fetch is only printed; the text stays as typed, and a
                                // later edit can try again.
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
    }

    private void displayImage(String fileName) {
        logger.d("displayImage(%s)", fileName);
        // An empty name shows nothing. A name matching the http or https pattern, such as an
        // attachment URL built from the base file URL, is loaded by AQuery from the network.
        // Anything else, such as a gallery path, is read as a local file and scaled to the display
        // width.
        if (!StringUtil.isEmpty(fileName)) {
            if (fileName.matches("(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"))
                query.id(R.id.ivPhoto).image(fileName);
            else {
                File imageFile = new File(fileName);
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                int width = size.x;
                query.id(R.id.ivPhoto).image(imageFile, width);
            }
            query.id(R.id.rlPhoto).visible();
            // In edit mode the delete button stays hidden, so the attached image can't be removed
            // on this screen.
            if (fun != null)
                query.id(R.id.ivDeletePhoto).gone();
        }
    }

    private void displayBitmap(Bitmap bitmap) {
        query.id(R.id.ivPhoto).image(bitmap);
        query.id(R.id.rlPhoto).visible();
        if (fun != null)
            query.id(R.id.ivDeletePhoto).gone();
    }

    // Title and description come from page metadata and are unescaped before display; the link
    // image view is hidden when no image was found.
    private void displayLink(Link link) {
        query.id(R.id.tvLinkTitle).text(StringUtil.unescapeXML(link.getTitle()));
        query.id(R.id.tvLinkDesc).text(StringUtil.unescapeXML(link.getDescription()));
        query.id(R.id.rlLink).visible();
        if (StringUtil.isEmpty(link.getImage()))
            query.id(R.id.ivLinkPhoto).gone();
        else {
            query.id(R.id.ivLinkPhoto).image(link.getImage());
            query.id(R.id.ivLinkPhoto).visible();
        }
        if (fun != null)
            query.id(R.id.ivDeleteLink).gone();
    }

    // Shows or hides the divider and tools area. alignWithParent is set while they are hidden, so
    // any RelativeLayout rule of the scroll view that points at a gone view falls back to the
    // parent edge.
    private void setToolsVisible(boolean visible) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) query.id(R.id.scrollView).getView().getLayoutParams();
        if (visible) {
            query.id(R.id.divider).visible();
            query.id(R.id.rlTools).visible();
        }
        else {
            query.id(R.id.divider).gone();
            query.id(R.id.rlTools).gone();
        }
        params.alignWithParent = !visible;
    }

    // Public for the click binding set in initialize. Clears the selected photo and unticks every
    // gallery item so the list shows no selection.
    public void onClickDeletePhoto(View view) {
        query.id(R.id.rlPhoto).gone();
        selectedPhoto = null;
        for (Photo photo : photos)
            photo.setChecked(false);
        photoAdapter.notifyDataSetChanged();
    }

    // With link null and the preview hidden again, the next text change may detect a URL again.
    public void onClickDeleteLink(View view) {
        query.id(R.id.rlLink).gone();
        link = null;
    }

    private void choosePostType() {
        // Only an admin writing a new post is asked whether it is a normal post or a notice.
        // Notice calls post(true), which is sent as notice 1 on image uploads and as the forced
        // flag to FunApi.post. Cancel sends nothing, and edits and other users post as normal.
        if (app.isAdminMode() && fun == null) {
            DialogInterface.OnClickListener noticeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    post(true);
                }
            };
            DialogInterface.OnClickListener normalListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    post(false);
                }
            };
            UiHelper.showAlertDialog(activityContext,
                    getString(R.string.adm_fun_type_title),
                    getString(R.string.adm_fun_type_message),
                    normalListener,
                    noticeListener,
                    UiHelper.EMPTY_LISTENER,
                    getString(R.string.adm_fun_normal),
                    getString(R.string.adm_fun_notice),
                    getString(android.R.string.cancel)
            );
        }
        else
            post(false);
    }

    private void post(boolean forced) {
        logger.d("post()");
        if (isPosting)
            logger.d("이미 처리 중임");
        else {
            String contents = contentsEditText.getText().toString();
            final SwitchCompat swAnonymous = (SwitchCompat) query.id(R.id.swAnonymous).getView();

            // Same condition as hasContent: an empty draft sends nothing.
            if (!StringUtil.isEmpty(contents) || link != null || selectedPhoto != null) {
                // The progress indicator is cleared, and isPosting reset, by onResult or
                // onUploadedImage.
                showProgress(true, R.string.fun_write_uploading);
                isPosting = true;
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.hideKeyboard(this);

                FunApi api = new FunApi();
                if (fun == null) {
                    // A post without a photo goes through FunApi, which reports back to onResult
                    // on this callback.
                    if (selectedPhoto == null)
                        api.post(contents, swAnonymous.isChecked(), forced, link == null ? null : link.toJsonString(), this);
                    else {
                        logger.d("fileName: %s", selectedPhoto.getUniqueId());
                        // 업로드할 파일
                        File file = new File(selectedPhoto.getUniqueId());

                        // A post with a photo is sent by AQuery as a multipart request to the add
                        // URL. It carries the file, the text, the anonymous and notice flags as 0
                        // or 1, and the link JSON. The reply goes to onUploadedImage, named by
                        // string through a weak handler, so that method must keep its name and
                        // signature.
                        String url = api.getAddingUrl();
                        logger.d("url: %s", url);
                        AjaxCallback<JSONObject> request = new AjaxCallback<>();
                        request.url(url)
                                .header("authToken", app.getAuthToken())
                                .header("sdkVersion", Integer.toString(Build.VERSION.SDK_INT))
                                .header("appVersion", Integer.toString(app.getVersionCode()))
                                .header("package", app.getPackageName())
                                .param("image", file)
                                .param("contents", contents)
                                .param("anonymous", swAnonymous.isChecked() ? 1 : 0)
                                .param("notice", forced ? 1 : 0)
                                .param("link", link == null ? null : link.toJsonString())
                                .type(JSONObject.class)
                                .weakHandler(this, "onUploadedImage");

                        // Every cookie in the app's persistent store is copied onto the request; a
                        // null store adds none.
                        PersistentCookieStore cookieStore = app.getCookieStore();
                        if (cookieStore != null) {
                            for (Cookie cookie : cookieStore.getCookies())
                                request.cookie(cookie.getName(), cookie.getValue());
                        }
                        request.header("authToken", app.getAuthToken());
                        new AQuery(getApplicationContext()).ajax(request);
                    }
                }
                else {
                    // In edit mode only text and link are sent, and the image can't be changed.
                    // The local fun is updated first so the REFRESH event in onResult carries the
                    // new text; its stored link is only replaced when a preview exists.
                    fun.setContents(contents);
                    if (link != null)
                        fun.setLink(link.toJsonString());
                    api.edit(fun.getFunId(), contents, link == null ? null : link.toJsonString(), this);
                }
            }
            else {
                // A draft with nothing in it gets editor focus after one second. The TimerTask
                // runs off the main thread, so the focus request is posted with runOnUiThread.
                timerTask(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                contentsEditText.requestFocus();
                            }
                        });
                    }
                }, 1000L);
            }
        }
    }

    @Override
    public void onResult(Result result) {
        // Shared by both request paths; the busy state is reset first, so a failure allows another
        // try.
        isPosting = false;
        showProgress(false);

        // On success the caller gets RESULT_OK and the screen closes. For an edit, a REFRESH event
        // with the updated post is posted on EventBus first.
        if (result.success) {
            toast(fun == null ? R.string.fun_write_posting_ok : R.string.fun_write_editing_ok);
            setResult(RESULT_OK);
            if (fun != null)
                EventBus.getDefault().post(new FunEvent(FunEvent.FunEventType.REFRESH, fun));
            finish();
        }
        else {
            logger.d("reason: %s", result.reason);
            logger.d("extra: %s", result.extra);
            if ("not_login".equals(result.reason))
                toast(R.string.error_not_login, Toast.LENGTH_LONG);
            else if ("restriction".equals(result.reason)) {
                // {1} takes the server's extra text and {2} the result of
                // DateUtil.getDaysFromHours on the long extra, printed with one decimal in the
                // default locale, so 2.04 becomes "2.0" in an English locale.
                String message = getString(R.string.blocked_restriction)
                        .replace("{1}", result.extra)
                        .replace("{2}", String.format(Locale.getDefault(), "%.1f", DateUtil.getDaysFromHours(result.longExtra)));
                toast(message, Toast.LENGTH_LONG);
            }
            else if ("blocked".equals(result.reason))
                toast(getString(R.string.blocked_word), Toast.LENGTH_LONG);
            else if ("no_chat_item".equals(result.reason)) {
                // {1} takes the int extra; the item list screen is then opened while this screen
                // stays open.
                toast(getString(R.string.fun_write_no_chat_item).replace("{1}", Integer.toString(result.intExtra)), Toast.LENGTH_LONG);
                startActivity(new Intent(activityContext, ItemListActivity.class));
            }
            else
                toast(R.string.error_unknown);
        }
    }

    @SuppressLint("DefaultLocale")
    public void onUploadedImage(String url, JSONObject json, AjaxStatus status) {
        isPosting = false;
        showProgress(false);

        logger.d("onUploadedImage(url=%s, json=%s, status=%s)", url, json == null ? "" : json.toString(), status.getMessage());

        try {
            // Only a non-null JSON body with HTTP 200 is parsed into a Result and handled like a
            // FunApi reply; anything else is a generic error. Parsing exceptions are only printed,
            // with isPosting already cleared.
            if (json != null && status.getCode() == 200)
                onResult(Result.getInstance(json.toString()));
            else {
                logger.d("사진 등록 실패: %s", status.getMessage());
                toast(R.string.error_unknown);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Yes goes on to post through choosePostType; no closes the screen without sending the draft.
    private void showConfirmPostDialog() {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int whichButton) {
                choosePostType();
            }
        };
        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int whichButton) {
                finish();
            }
        };
        UiHelper.showAlertDialog(activityContext,
                R.string.fun_write_label,
                R.string.fun_write_confirm_post,
                yesListener,
                noListener,
                android.R.string.yes,
                android.R.string.no);
    }

    private boolean isValidImage(String fileName) {
        boolean ret;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A sample size above 1 decodes a reduced image, enough to tell whether the file can
            // be decoded at all. decodeFile returns null for a file it can't decode, and
            // exceptions also count as invalid.
            opts.inSampleSize = 10;
            ret = BitmapFactory.decodeFile(fileName, opts) != null;
        }
        catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    // Root view of the screen; as an inner class it reads fun, query and the rvPhoto tag of the
    // activity.
    public class FunLayout extends RelativeLayout {

        public FunLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.activity_fun_write, this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Compares the height offered now with the current height. For example, at a current
            // 1800 px, a proposed 1000 px means the window shrank, so the tools are hidden. On the
            // first pass getHeight() is 0, so the else branch runs and shows them. In edit mode,
            // or once the gallery is tagged "disabled", neither branch changes anything.
            int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
            int actualHeight = getHeight();

            // 키보드가 올라와 높이가 줄어들면 도구 영역을 숨기고, 내려가면 다시 표시
            if (actualHeight > proposedHeight) {
                if (fun == null && query.id(R.id.rvPhoto).getTag() == null)
                    setToolsVisible(false);
            }
            else {
                if (fun == null && query.id(R.id.rvPhoto).getTag() == null)
                    setToolsVisible(true);
            }
            // setToolsVisible changes the scroll view's layout params before this super call, so
            // this same measure pass already uses them.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
