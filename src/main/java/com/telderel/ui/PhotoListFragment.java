/*
 * Shows one member's photos in a grid and, for the signed-in user's own profile, lets them add
 * photos from the album or camera and delete checked ones. Member data is fetched on the first
 * resume of each view. The photo list is then refilled in place, and one background download per
 * photo redraws grid cells as each finishes. Adding a photo goes through a permission check, the
 * album or camera activity, the crop activity, and a multipart upload whose response reloads the
 * member data; onActivityResult chains these steps by request code. Bus events drive the viewer,
 * selection mode, deletion and default-photo marking, and temporary image files are removed after
 * upload, after a crop with no result, and on destroy.
 */
package com.telderel.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.common.helpers.UiHelper;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;
import com.loopj.android.http.PersistentCookieStore;
import com.telderel.R;
import com.telderel.activity.CropImageActivity;
import com.telderel.activity.PhotoViewActivity;
import com.telderel.adapter.PhotoListAdapter;
import com.telderel.api.ImageDownloader;
import com.telderel.api.MemberService;
import com.telderel.event.MemberDetailsEvent;
import com.telderel.event.PhotoActionEvent;
import com.telderel.event.PhotoEvent;
import com.telderel.event.ProgressEvent;
import com.telderel.listener.DownloadListener;
import com.telderel.listener.MemberDetailsListener;
import com.telderel.listener.MemberInfoListener;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.LastError;
import com.telderel.domain.MemberDetails;
import com.telderel.domain.MemberInfo;
import com.telderel.domain.Photo;
import com.telderel.domain.Result;
import com.telderel.global.BaseFragment;
import com.telderel.session.AccountService;
import com.telderel.util.MediaPathResolver;
import com.telderel.util.StringUtil;
import com.telderel.view.SpacingItemDecoration;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both listener interfaces are implemented so that MemberService requests started here, in
 * loadMemberInfo and in the reload after deletions, hand their results straight back to this
 * fragment.
 */
public class PhotoListFragment extends BaseFragment implements MemberDetailsListener, MemberInfoListener {

    private ViewGroup rootView;
    private RecyclerView recyclerView;
    private PhotoListAdapter photoAdapter;
    /**
     * Created once in initRecyclerView and afterwards only cleared and refilled, never reassigned.
     * Indexes in this list are the positions used by the download callbacks and by the viewer's
     * selected index.
     */
    private ArrayList<Photo> photos;

    private int memberId;
    /**
     * Decides whether the no-photo prompt stays visible, which request loads the member data, and
     * whether the full photo objects go to the viewer.
     */
    private boolean isOwnProfile;
    private String title;

    /**
     * These final fields are initialised with constants, which makes them compile-time constants;
     * that is what lets them serve as case labels in onActivityResult. The four values must stay
     * distinct.
     */
    private final int requestAlbum = 9000;
    private final int requestCamera = 9001;
    // 이미지 크랍 액티비티 이동
    private final int requestCrop = 9002;
    // 사진 정보 보기
    private final int requestViewPhoto = 9003;

    // 사진 업로드용 이미지 파일 경로
    private Uri uriCapture; // 앨범에서 선택하거나 카메라로 캡쳐한 원본 이미지 URI
    private Uri uriCropped; // 크랍된 이미지를 저장할 URI

    /**
     * Snapshot of the checked photos for the current delete batch; its size is the number of
     * server responses to wait for.
     */
    private List<Photo> deletingPhotos;
    /**
     * Counts the delete responses received for the current batch; it is reset to zero before each
     * batch is sent.
     */
    private int deletedCount = 0;

    /**
     * Reset to false in onCreateView so that each newly created view loads its data once in
     * onResume.
     */
    private boolean dataLoaded = false;

    /**
     * The member id travels in the arguments bundle so it survives the framework recreating the
     * fragment; onCreate reads it back under the same "memberId" key.
     */
    public static PhotoListFragment newInstance(int memberId) {
        Bundle args = new Bundle();
        args.putInt("memberId", memberId);

        PhotoListFragment fragment = new PhotoListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires creation through newInstance; without arguments, getArguments returns null and
        // this line throws.
        memberId = getArguments().getInt("memberId");
        logger.d("memberId: %d", memberId);

        // The stored id defaults to -1, and ids of zero or below are rejected, so a missing login
        // never counts as the own profile. Example: memberId 42 with a stored 42 gives true, while
        // memberId 0 with a stored 0 gives false.
        isOwnProfile = (memberId > 0 && memberId == preferences.getInt("memberId", -1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo, container, false);
        // All later helper.id lookups search inside this inflated view.
        helper = new AQuery(view);

        statusView = view.findViewById(R.id.status);
        // Used as the parent view for the permission-denied Snackbar.
        rootView = (ViewGroup) view.getRootView();

        // Must run after onCreate, because the adapter is built with isOwnProfile.
        initRecyclerView();
        dataLoaded = false;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Data is loaded only on the first resume of a view. Later reloads come from
        // onActivityResult and the upload callback instead of every resume.
        if (!dataLoaded) {
            bindMemberView();
            dataLoaded = true;
        }
    }

    @Override
    public void onDestroy() {
        // Removes any capture or crop temp file still left when the fragment is destroyed partway
        // through the add-photo flow.
        deleteTempImages();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.d("onActivityResult(requestCode=%d, resultCode=%d, data)", requestCode, resultCode);

        // Only successful results are handled; a cancelled picker, camera, crop or viewer does
        // nothing here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case requestViewPhoto:
                    // The viewer may have changed the photos, so the member data is fetched again.
                    loadMemberInfo();
                    break;

                case requestAlbum:
                    // There is no break here. After storing the picked image's URI, control falls
                    // through into the camera case, so both sources reach the crop step with
                    // uriCapture set. For the camera, uriCapture was already set before the camera
                    // was launched.
                    uriCapture = data.getData();

                case requestCamera: {
                    // 크랍된 이미지를 저장할 임시 파일 생성
                    File imageTempFile = createTempImageFile();

                    // Without a target file there is nothing to crop into, so the flow stops here
                    // and the crop activity is not launched.
                    if (imageTempFile == null) {
                        logger.d("임시 파일 생성 실패");
                        break;
                    }

                    // FileProvider를 사용하여 크랍된 이미지용 URI 생성
                    uriCropped = FileProvider.getUriForFile(
                            context,
                            "com.telderel.file.provider",
                            imageTempFile
                    );

                    logger.d("이미지 크롭 액티비티 호출");

                    // 크랍 이미지 액티비티 실행
                    Intent intent = new Intent(context, CropImageActivity.class);
                    // The crop activity gets the source under the first extra and the target under
                    // the second; uriCropped stays in its field for uploadCroppedPhoto.
                    intent.putExtra("INTENT_CAPTURED_IMAGE", uriCapture);
                    intent.putExtra("INTENT_CROPPED_IMAGE", uriCropped);

                    // 인텐트 실행
                    startActivityForResult(intent, requestCrop);
                    break;
                }

                case requestCrop: {
                    // A result carrying either extras or a data URI is treated as a finished crop.
                    // Otherwise the crop target is unused and the temp files are removed.
                    if (data.getExtras() != null || data.getData() != null) {
                        uploadCroppedPhoto(); // 사진 업로드
                    } else {
                        deleteTempImages();
                    }
                    break;
                }
            }
        }
    }

    /**
     * ThreadMode.MAIN delivers these events on the main thread, so the handlers can touch views
     * and the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProgressEvent event) {
        // Events are matched by simple class name, so any target class whose simple name is
        // PhotoListFragment toggles this fragment's progress.
        final String simpleName = this.getClass().getSimpleName();

        if (event.getTargetClass().getSimpleName().equals(simpleName)) {
            showProgress(event.isVisible());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PhotoEvent event) {
        logger.d("onEventMainThread(PhotoSelectedEvent)");

        // Events for other members are ignored, since the event carries the member id of the list
        // it came from.
        if (event != null && event.getMemberId() == memberId) {
            // While the adapter is in selection mode, a tap does not open the viewer.
            if (photoAdapter == null || !photoAdapter.isSelectable()) {

                ArrayList<String> urls = new ArrayList<>();
                // selected ends as the index of the last photo whose URL equals the tapped one, or
                // 0 if none match. Example: with URLs a, b and c and b tapped, the loop ends with
                // selected 1.
                int position = 0, selected = 0;
                for (Photo photo : photos) {
                    urls.add(photo.getUrl());
                    if (photo.getUrl().equals(event.getPhoto().getUrl())) {
                        selected = position;
                    }
                    position++;
                }

                Intent intent = new Intent(context, PhotoViewActivity.class);
                if (!StringUtil.isEmpty(title)) {
                    intent.putExtra("title", title);
                }
                intent.putExtra("url", event.getPhoto().getUrl());
                intent.putExtra("selected", selected);
                intent.putStringArrayListExtra("urls", urls);

                if (isOwnProfile) {
                    // Only the own profile passes the full photo objects to the viewer; for other
                    // members the viewer gets URLs only.
                    intent.putParcelableArrayListExtra("photos", photos);
                }

                // Started for a result so that a RESULT_OK from the viewer triggers a reload in
                // onActivityResult.
                startActivityForResult(intent, requestViewPhoto);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PhotoActionEvent event) {
        // DISABLED leaves selection mode and redraws every cell.
        if (event.getActionType() == PhotoActionEvent.Mode.DISABLED) {
            photoAdapter.setSelectable(false);
            photoAdapter.notifyDataSetChanged();
        } else if (event.getActionType() == PhotoActionEvent.Mode.ADD_FROM_ALBUM) {
            pickPhotoFromAlbum();
        } else if (event.getActionType() == PhotoActionEvent.Mode.ADD_FROM_CAMERA) {
            capturePhotoWithCamera();
        } else if (event.getActionType() == PhotoActionEvent.Mode.DELETE || event.getActionType() == PhotoActionEvent.Mode.FORCE_DELETE) {
            // 삭제할 사진 목록 추출
            deletingPhotos = new ArrayList<>();
            // Only photos checked in the adapter are collected. With none checked, no request is
            // sent and selection mode stays on.
            for (Photo photo : photos) {
                if (photo.isChecked()) {
                    deletingPhotos.add(photo);
                }
            }

            if (deletingPhotos.size() > 0) {
                showProgress(true);

                // 이번 삭제 요청의 응답 수를 새로 센다
                deletedCount = 0;

                for (Photo photo : deletingPhotos) {
                    // One server request is sent per photo. FORCE_DELETE sets the force flag on
                    // every request in the batch; DELETE clears it.
                    deletePhoto(photo.getPhotoId(), event.getActionType() == PhotoActionEvent.Mode.FORCE_DELETE);
                }

                // Posts the same DISABLED event handled by the first branch, so selection mode
                // ends once the requests are sent rather than when they finish.
                EventBus.getDefault().post(new PhotoActionEvent(PhotoActionEvent.Mode.DISABLED));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MemberDetailsEvent event) {
        if (event.getMemberDetails() != null) {
            // Every photo whose URL contains this string is flagged as default, and all others are
            // cleared. Example: a default URL "p/7.jpg" marks the list entry "p/7.jpgt", because
            // list URLs end with an appended "t".
            String url = event.getMemberDetails().getPhoto();

            for (Photo photo : photos) {
                photo.setDefaultPhoto(photo.getUrl().contains(url));
            }

            photoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The callback runs once per photo response. Each response, successful or not, counts toward
     * the batch.
     */
    private void deletePhoto(int photoId, boolean forceDelete) {
        new AccountService().deletePhoto(photoId, forceDelete, new ResultCallback2() {
            @Override
            public void onResult(Result result) {
                if (result.success) {
                    UiHelper.showToast(
                            context,
                            R.string.photo_deleting_succeeded,
                            Toast.LENGTH_SHORT
                    );
                } else if ("last_photo".equals(result.reason)) {
                    // The server's "last_photo" reason gets its own longer message; any other
                    // failure gets the generic one.
                    UiHelper.showToast(
                            context,
                            R.string.photo_deleting_fail_last_photo,
                            Toast.LENGTH_LONG
                    );
                } else {
                    UiHelper.showToast(context, R.string.photo_deleting_fail, Toast.LENGTH_SHORT);
                }

                deletedCount++;

                // Example: with three photos in the batch, the third response, in whatever order
                // the responses arrive, hides the progress and reloads the signed-in member's data
                // through the listener callbacks.
                if (deletedCount == deletingPhotos.size()) {
                    showProgress(false);

                    new MemberService().getMyInfo(PhotoListFragment.this);
                }
            }
        });
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) helper.id(R.id.rvPhoto).getView();
        photos = new ArrayList<>();
        // The list handed to the adapter is the same photos field that later loads refill.
        // isOwnProfile must already be set, which onCreate ensures.
        photoAdapter = new PhotoListAdapter(getActivity(), photos, R.layout.list_photo, false, isOwnProfile);

        // 사진 썸네일 간격 조정
        recyclerView.addItemDecoration(new SpacingItemDecoration(context, 4));
        recyclerView.setAdapter(photoAdapter);
    }

    private void bindMemberView() {
        // The adapter gets the member id before any data arrives.
        photoAdapter.setMemberId(memberId);

        loadMemberInfo();

        // For other members the empty-state prompt is hidden up front. For the own profile it
        // stays until downloadThumbnails finds photos.
        if (!isOwnProfile) {
            helper
                    .id(R.id.llNoPhoto)
                    .gone();
        }

        // AQuery calls the handler by its name, so onClickNoPhoto must stay public and take a
        // single View.
        helper
                .id(R.id.llNoPhoto)
                .clicked(this, "onClickNoPhoto");

    }

    /**
     * Anchors the source menu to the upload icon rather than to the tapped view.
     */
    public void onClickNoPhoto(View view) {
        showPhotoSourceMenu(
                helper
                        .id(R.id.ivUploadPhoto)
                        .getView()
        );


    }

    private void showPhotoSourceMenu(final View anchor) {
        final Intent intent = new Intent();

        // Item ids 1000 and 1001 are local to this menu. The listener only checks for 1000, so any
        // other item opens the camera.
        PopupMenu menu = new PopupMenu(context, anchor);
        menu.getMenu()
                .add(
                        Menu.NONE,
                        1000,
                        Menu.NONE,
                        R.string.photo_upload_from_album
                )
                .setIntent(intent);
        menu.getMenu()
                .add(
                        Menu.NONE,
                        1001,
                        Menu.NONE,
                        R.string.photo_upload_from_camera
                )
                .setIntent(intent);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 1000) {
                    pickPhotoFromAlbum();
                } else {
                    capturePhotoWithCamera();
                }

                // Returning true marks the click as consumed.
                return true;
            }
        });

        menu.show();
    }

    private void loadMemberInfo() {
        MemberService service = new MemberService();

        // The own profile uses the signed-in request, and other members are requested by id.
        // Results come back through onGetMemberInfo or onGetMemberDetails.
        if (isOwnProfile) {
            service.getMyInfo(this);
        } else {
            service.getMemberInfo(memberId, this);
        }
    }

    @Override
    public void onGetMemberInfo(MemberInfo memberInfo) {
        if (memberInfo != null) {
            // Kept as the viewer title for when a photo is opened.
            title = memberInfo.getNick();

            // Cleared and refilled in place so that the list object given to the adapter is not
            // replaced.
            photos.clear();

            for (String url : memberInfo.getPhotos()) {
                // Empty URL entries are skipped, so positions count only real photos.
                if (!StringUtil.isEmpty(url)) {
                    // Each URL gets a "t" appended; for example ".../12.jpg" becomes
                    // ".../12.jpgt". That suffixed URL is what downloadThumbnails fetches and what
                    // the viewer and default-photo matching compare.
                    photos.add(new Photo(url + "t"));
                }
            }

            downloadThumbnails();
        }
    }

    @Override
    public void onGetMemberDetails(MemberDetails memberDetails) {
        if (memberDetails != null) {
            title = memberDetails.getNick();

            photos.clear();

            for (Photo photo : memberDetails.getPhotos()) {
                // Same suffix rule as onGetMemberInfo, but built from the full URL and reusing the
                // server's Photo objects, so their ids remain available for deletion.
                photo.setUrl(photo.getFullUrl() + "t");

                photos.add(photo);
            }

            downloadThumbnails();
        }
    }

    @Override
    public void onError(LastError lastError) {

    }

    private void downloadThumbnails() {
        // The empty-state prompt is hidden only for the own profile with at least one photo; for
        // other members, bindMemberView already hid it.
        if (isOwnProfile && photos.size() > 0) {
            helper
                    .id(R.id.llNoPhoto)
                    .gone();
        }

        // Downloads report back on their own threads, so both callbacks post their UI work to the
        // activity's main thread.
        DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onDownloaded(boolean complete, String url) {
                // A failed download changes nothing.
                if (complete) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            photoAdapter.notifyDataSetChanged();
                            recyclerView.invalidate();
                        }
                    });
                }
            }

            @Override
            public void onDownloaded(boolean complete, final int position) {
                if (complete) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // A newer load can clear and refill the list before this runs, so the
                            // index is checked against the current size first.
                            if (photos != null && position < photos.size()) {
                                photos.get(position).setLoadedPhoto(true);
                            }

                            photoAdapter.notifyItemChanged(position);
                            recyclerView.invalidate();
                        }
                    });
                }
            }
        };

        // position is the photo's index in photos. It is handed to the downloader so its callback
        // can mark and redraw that single cell.
        int position = 0;
        for (Photo photo : photos) {
            logger.d("url: %s", photo.getUrl());

            // One thread is started per photo; with 12 photos, 12 downloads run at once and finish
            // in any order.
            new Thread(new ImageDownloader(context, photo.getUrl(), position, downloadListener)).start();
            position++;
        }

        // Redraws the grid with the new list right away, before any download finishes.
        photoAdapter.notifyDataSetChanged();
    }

    // 앨범에서 사진 선택하기(Dexter 방식)
    private void pickPhotoFromAlbum() {
        // Does nothing while Dexter is already handling a request, so a second tap during the
        // permission dialog starts nothing.
        if (!Dexter.isRequestOngoing()) {
            MultiplePermissionsListener permissionListener = new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {

                    // Permission ACCEPT
                    if (report.areAllPermissionsGranted()) {
                        // Nothing happens here when any permission is denied; the Snackbar
                        // listener in the composite handles that case.
                        if (isExternalStorageMounted()) {
                            // The picked image comes back to onActivityResult under requestAlbum,
                            // with its URI in the result data.
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");

                            startActivityForResult(intent, requestAlbum);
                        } else {
                            // The unmounted case reuses the temp-file message.
                            toast(R.string.photo_unable_to_create_temp_file, Toast.LENGTH_LONG);
                        }
                    }
                }

                // Continues straight to the system prompt without showing a rationale of its own.
                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken listener) {
                    // 권한 거부시 재요청
                    listener.continuePermissionRequest();
                }
            };

            // 권한 요청
            SnackbarOnAnyDeniedMultiplePermissionsListener snackbarPermission =
                    SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with(rootView, R.string.permission_read_external_storage)
                            .withOpenSettingsButton(R.string.menu_settings)
                            .withCallback(new Snackbar.Callback() {
                                @Override
                                public void onShown(Snackbar snackbar) {
                                    super.onShown(snackbar);
                                }

                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    super.onDismissed(snackbar, event);
                                }
                            })
                            .build();

            // Both listeners receive the result: the first opens the picker when all permissions
            // are granted, and the second shows the settings Snackbar when any is denied.
            CompositeMultiplePermissionsListener permissionFlow =
                    new CompositeMultiplePermissionsListener(permissionListener, snackbarPermission);

            // READ_EXTERNAL_STORAGE exists from API 16, Jelly Bean; earlier versions request write
            // access only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Dexter.checkPermissions(
                        permissionFlow,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                );
            } else {
                Dexter.checkPermissions(
                        permissionFlow,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                );
            }
        }
    }

    // 카메라 앱 호출하여 촬영한 사진을 SD 카드에 저장
    private void capturePhotoWithCamera() {
        // Same permission guard and flow as pickPhotoFromAlbum; only the granted branch differs.
        if (!Dexter.isRequestOngoing()) {
            MultiplePermissionsListener permissionListener = new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // Permission ACCEPT.
                    if (report.areAllPermissionsGranted()) {
                        if (isExternalStorageMounted()) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera needs a file to write into before it starts. A null or
                            // missing file stops the capture with a message.
                            File tempFile = createTempImageFile();

                            if (tempFile != null && tempFile.exists()) {
                                // Set before launch because the requestCamera case in
                                // onActivityResult uses this field, not the result data. Its
                                // provider authority is also what lets deleteTempImages treat this
                                // file as the app's own.
                                uriCapture = FileProvider.getUriForFile(
                                        context,
                                        "com.telderel.file.provider",
                                        tempFile
                                );

                                // The camera writes the full image to this URI, which the granted
                                // read and write flags allow.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCapture);
                                // 카메라 앱이 URI를 읽고 쓸 수 있도록 권한 부여
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                startActivityForResult(intent, requestCamera);
                            } else {
                                toast(R.string.photo_unable_to_create_temp_file, Toast.LENGTH_LONG);
                            }
                        } else {
                            toast(R.string.photo_unable_to_create_temp_file, Toast.LENGTH_LONG);
                        }
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken listener) {
                    // 권한 거부시 재요청
                    listener.continuePermissionRequest();
                }
            };

            // 권한 요청 설정
            SnackbarOnAnyDeniedMultiplePermissionsListener snackbarPermission =
                    SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with(rootView, R.string.permission_read_external_storage)
                            .withOpenSettingsButton(R.string.menu_settings)
                            .withCallback(new Snackbar.Callback() {
                                @Override
                                public void onShown(Snackbar snackbar) {
                                    super.onShown(snackbar);
                                }

                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    super.onDismissed(snackbar, event);
                                }
                            })
                            .build();

            CompositeMultiplePermissionsListener permissionFlow =
                    new CompositeMultiplePermissionsListener(permissionListener, snackbarPermission);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Dexter.checkPermissions(
                        permissionFlow,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                );
            } else {
                Dexter.checkPermissions(
                        permissionFlow,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                );
            }
        }
    }

    private void uploadCroppedPhoto() {
        // Without a crop target nothing is uploaded.
        if (uriCropped == null) {
            UiHelper.showToast(
                    context,
                    R.string.photo_invalid_format,
                    Toast.LENGTH_SHORT
            );
        } else {
            // The path is resolved from the provider URI so the file itself can be attached to the
            // request.
            String uriCroppedImage = MediaPathResolver.getInstance().getRealPathFromUri(context, uriCropped);

            logger.d("uriCroppedImage: %s", uriCroppedImage);

            File fileCropped = new File(uriCroppedImage);
            // File.length returns 0 for both an empty file and a missing one, so both are reported
            // as an invalid format. The temp files are left here for a later cleanup.
            if (fileCropped.length() == 0) {
                UiHelper.showToast(
                        context,
                        R.string.photo_invalid_format,
                        Toast.LENGTH_SHORT
                );

                return;
            }

            // The modal progress stays up until onUploadedPhoto hides it.
            showModalProgress(true, R.string.photo_uploading);

            String url = application.getBasePhotoUrl() + "profile";

            // 사진 등록 요청 루틴
            AjaxCallback<JSONObject> builder = new AjaxCallback<JSONObject>()
                    .url(url)
                    .header("authToken", application.getAuthToken())
                    .header("sdkVersion", Integer.toString(Build.VERSION.SDK_INT))
                    .header("appVersion", Integer.toString(application.getVersionCode()))
                    .header("package", application.getPackageName())
                    .param("photo", fileCropped)
                    .type(JSONObject.class)
                    .weakHandler(this, "onUploadedPhoto");

            // Session cookies from the shared store are copied onto the request; with no store,
            // the request is sent without cookies.
            PersistentCookieStore store = application.getCookieStore();
            if (store != null) {
                for (Cookie sessionCookie : store.getCookies()) {
                    builder.cookie(sessionCookie.getName(), sessionCookie.getValue());
                }
            }

            builder.header("authToken", application.getAuthToken());

            // Sent through a new AQuery on the context. The response goes to onUploadedPhoto,
            // found by name through weakHandler, so that method must keep its public signature.
            new AQuery(context).ajax(builder);
        }
    }

    /**
     * AQuery calls this with the request URL, the parsed JSON body and the request status.
     */
    @SuppressLint("DefaultLocale")
    public void onUploadedPhoto(String url, JSONObject jsonObject, AjaxStatus status) {
        logger.d(
                "onUploadedPhoto(url=%s, json=%s, status=%s)",
                url,
                jsonObject == null ? "" : jsonObject.toString(),
                status.getMessage()
        );

        try {
            // Only a 200 response with a JSON body is read; anything else shows the generic
            // failure.
            if (jsonObject != null && status.getCode() == 200) {
                Result result = Result.getInstance(jsonObject.toString());

                // Success needs a "success" key set to true. A missing key counts as failure, and
                // the "reason" field is then read.
                if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                    logger.d("사진 등록 완료: %s", jsonObject.getString("extra"));

                    // Reloads the member data so the new photo appears in the grid.
                    loadMemberInfo();
                } else {
                    logger.d("사진 등록 실패: %s", jsonObject.getString("reason"));

                    if ("exceeded".equals(jsonObject.getString("reason"))) {
                        // The limit comes from result.intExtra; for example, an intExtra of 10 is
                        // formatted into the photo_exceeded_maximum string.
                        String message = String.format(
                                getString(R.string.photo_exceeded_maximum),
                                result.intExtra
                        );
                        toast(message, Toast.LENGTH_LONG);
                    } else if ("not_login".equals(jsonObject.getString("reason"))) {
                        toast(R.string.error_not_login, Toast.LENGTH_LONG);
                    } else {
                        toast(R.string.photo_uploading_fail, Toast.LENGTH_SHORT);
                    }
                }
            } else {
                logger.d("사진 등록 실패: %s", status.getMessage());
                toast(R.string.photo_uploading_fail, Toast.LENGTH_SHORT);
            }

            // Temp files are removed after every parsed response, whether or not it succeeded.
            deleteTempImages();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even when JSON parsing throws, so the modal progress is hidden in every case.
        showModalProgress(false);
    }

    /**
     * Returns null when storage is unmounted, when the Pictures folder or its path is unavailable,
     * or when creation throws. Callers check for null.
     */
    private File createTempImageFile() {
        File tempImageFile = null;

        try {
            if (isExternalStorageMounted()) {
                File saveFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                if (saveFolder != null) {
                    String path = saveFolder.getAbsolutePath();
                    if (!StringUtil.isEmpty(path)) {
                        // createTempFile adds a unique part between the prefix and the suffix,
                        // giving photo<millis><digits>.tmp. It creates the empty file at once,
                        // which is why capturePhotoWithCamera can check exists().
                        tempImageFile = File.createTempFile(
                                "photo" + Long.toString(System.currentTimeMillis()),
                                ".tmp",
                                new File(path)
                        );
                    }
                }
            }
        } catch (Exception e) {
            // No op...
        }

        return tempImageFile;
    }

    // 이미지 관련 임시 파일들 모두 삭제
    private void deleteTempImages() {
        // Only a camera capture is the app's own file (its provider Uri); a picture picked from the
        // album is the user's and stays.
        if (uriCapture != null && "com.telderel.file.provider".equals(uriCapture.getAuthority())) {
            // The capture URI is resolved to a file path so the file can be deleted directly.
            String filePathCameraCaptured = MediaPathResolver.getInstance().getRealPathFromUri(context, uriCapture);
            File trashCameraCaptured = new File(filePathCameraCaptured);

            if (trashCameraCaptured.exists()) {
                trashCameraCaptured.delete();
            }
        }

        // uriCropped is only ever set to an app temp file, so it is deleted whenever set. The
        // fields keep their URIs afterwards, and the exists() checks let repeated calls skip files
        // already gone.
        if (uriCropped != null) {
            String filePathCroppedImage = MediaPathResolver.getInstance().getRealPathFromUri(context, uriCropped);
            File tempCroppedImage = new File(filePathCroppedImage);

            if (tempCroppedImage.exists()) {
                tempCroppedImage.delete();
            }
        }
    }

    private boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
