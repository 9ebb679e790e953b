/*
 * Runs as a transparent screen that gets a photo from the camera or the gallery, crops it, uploads
 * it, and returns the outcome to the screen that started it. onCreate posts an ActivityEvent to
 * itself. The handler chooses capture or pick from the "type" extra, and each path asks for
 * storage permissions before starting an external activity. onActivityResult chains the camera or
 * gallery result into CropImageActivity, and the crop result into uploadCroppedImage.
 * onUploadedPhoto then sets the result and finishes. capturedImageUri and croppedImageUri carry
 * the files between these steps, survive recreation through the instance state, and their temp
 * files are removed by deleteTempFiles.
 */
package com.telderel.activity;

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
import android.view.MenuItem;
import android.view.ViewGroup;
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
import com.telderel.event.ActivityEvent;
import com.telderel.domain.Result;
import com.telderel.api.TalkApi;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.util.DateUtil;
import com.telderel.util.MediaPathResolver;
import com.telderel.util.StringUtil;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentActivity extends ActionBarBaseActivity {

	/**
	 * Distinct request codes route each returning activity to its branch in onActivityResult.
	 */
	private final int PICK_REQUEST_CODE = 9000;
	private final int CAPTURE_REQUEST_CODE = 9001;
	private final int CROP_REQUEST_CODE = 9002;
	
	/** 카메라 인텐트 실행 후 저장되는 원본 이미지 Uri */
	private Uri capturedImageUri;
	
	/** 크롭 인텐트 실행 후 저장되는 이미지 Uri */
	private Uri croppedImageUri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.setTransparentDialog(this, 0, 0);
		
		// 이벤트를 통해 이미지 선택/촬영 단계로 진행
		// A screen made anew while the camera, gallery or crop screen is open waits for its result.
		if (savedInstanceState == null) {
			// The event comes back to onEventMainThread, which starts the capture or pick step.
			postReadyEvent();
		} else {
			// Restores the file Uris so the crop and upload steps that follow still find their
			// files.
			capturedImageUri = savedInstanceState.getParcelable("capturedImageUri");
			croppedImageUri = savedInstanceState.getParcelable("croppedImageUri");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved for the recreated instance handled in onCreate.
		outState.putParcelable("capturedImageUri", capturedImageUri);
		outState.putParcelable("croppedImageUri", croppedImageUri);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.d("onActivityResult(requestCode=%d, resultCode=%d, data)", requestCode, resultCode);
		
		// A non-OK result removes the temp files and closes the screen with the canceled result.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PICK_REQUEST_CODE:
				// There is deliberately no break here: a picked image falls into the crop step
				// shared with a camera capture. Its Uri does not use the app's FileProvider
				// authority, so deleteTempFiles leaves the picked file alone.
				capturedImageUri = data.getData();
				
			case CAPTURE_REQUEST_CODE:
				// The crop writes into a fresh temp file exposed through the app's FileProvider
				// authority.
				File output = createImageFile();
				
				// When no temp file can be made, only a log line is written and no crop starts.
				if (output == null) {
					logger.d("임시 파일 생성 실패");
				} else {
					croppedImageUri = FileProvider.getUriForFile(activityContext, "com.telderel.file.provider", output);
					logger.d("이미지 크롭 액티비티 호출");
					Intent i = new Intent(activityContext, CropImageActivity.class);
					// Either way the crop screen gets the source image and the Uri to write its
					// output to.
					if (requestCode == PICK_REQUEST_CODE) 
						i.putExtra("INTENT_CAPTURED_IMAGE", data.getData());
					else
						i.putExtra("INTENT_CAPTURED_IMAGE", capturedImageUri);
					
					i.putExtra("INTENT_CROPPED_IMAGE", croppedImageUri);
					startActivityForResult(i, CROP_REQUEST_CODE);
				}
				
				
				break;
				
			case CROP_REQUEST_CODE:
				// 크롭 결과가 없으면 임시 파일만 삭제
				if (data.getExtras() == null && data.getData() == null) {
					deleteTempFiles();
				} else {
					uploadCroppedImage();
				}
				break;
			}
		} else {
			// Covers cancellation at the camera, gallery or crop step alike.
			deleteTempFiles();
			finish();
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ActivityEvent event) {
		// 다른 액티비티로부터 발생한 이벤트 무시
		if (!event.isSameObject(getClass())) return;
		
		// A "type" extra of 0 or no extra at all opens the camera; any other value opens the
		// gallery.
		if (getIntent().getIntExtra("type", 0) == 0) {
			captureImage();
		} else {
			pickImage();
		}
	}
	
	private void postReadyEvent() {
		// 결과 반환 준비
		setResult(Activity.RESULT_CANCELED);
		EventBus.getDefault().post(new ActivityEvent(getClass()));
	}
	
	/**
	 * 갤러리로부터 이미지 선택
	 */
	private void pickImage() {
		// A call made while Dexter is already handling a permission request is dropped.
		if (!Dexter.isRequestOngoing()) {
	        MultiplePermissionsListener permissionlistener = new MultiplePermissionsListener() {
	            @Override
	            public void onPermissionsChecked(MultiplePermissionsReport report) {
	                // When any permission is denied this listener does nothing; the snackbar
	                // listener in the composite shows the message with a settings button.
	                if(report.areAllPermissionsGranted()) {
	                	if (isSDCardMounted()) {
		        			Intent i = new Intent(Intent.ACTION_PICK);
		        			i.setType("image/*");
		        			startActivityForResult(i, PICK_REQUEST_CODE);
		        		} else {
		        			toast("Not enough Storage", Toast.LENGTH_SHORT);
		        		}
	                }
	            }

	            @Override
	            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
	                // Continues the request without showing a rationale of its own.
	                token.continuePermissionRequest();
	            }
	        };
	 
			SnackbarOnAnyDeniedMultiplePermissionsListener snackbarOnDeniedPermissionListener = SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with((ViewGroup) findViewById(android.R.id.content), R.string.permission_read_external_storage)
                    .withOpenSettingsButton(R.string.menu_settings)
	                .withCallback(new Snackbar.Callback() {
	                    @Override
                        public void onShown(Snackbar snackbar) {
                            // Event handler for when the given Snackbar is visible
	                        super.onShown(snackbar);
	                    }

	                    @Override
						public void onDismissed(Snackbar snackbar, int event) {
							// Event handler for when the given Snackbar has been dismissed
							super.onDismissed(snackbar, event);
	                    }
	                }).build();
			
	        
	        // The composite passes each permission report to both listeners.
	        MultiplePermissionsListener composite = new CompositeMultiplePermissionsListener(permissionlistener, snackbarOnDeniedPermissionListener);
			// From API 16 on, both read and write storage are requested; below it, only write.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Dexter.checkPermissions(composite, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			} else {
				Dexter.checkPermissions(composite, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}	
	}
	
	/**
	 * 카메라로부터 이미지 촬영
	 */
	private void captureImage() {
		if (!Dexter.isRequestOngoing()) {
	        MultiplePermissionsListener permissionlistener = new MultiplePermissionsListener() {
	            @Override
	            public void onPermissionsChecked(MultiplePermissionsReport report) {
	                if (report.areAllPermissionsGranted()) {
	                	// The temp file is null when it can't be made, e.g. on a full storage.
	                	File output = createImageFile();
	                	if (isSDCardMounted() && output != null) {
		        			Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		        			
		        			// The camera app saves the full image into this temp file, and the
		        			// grant flags let it write through the FileProvider Uri.
		        			capturedImageUri = FileProvider.getUriForFile(activityContext, "com.telderel.file.provider", output);
		        			i.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
		        			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        			i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		        			
		        			startActivityForResult(i, CAPTURE_REQUEST_CODE);
		        		} else {
		        			toast("Not enough Storage", Toast.LENGTH_SHORT);
		        		}
	                }
	            }

	            @Override
	            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
	                token.continuePermissionRequest();
	            }
	        };
	 
			SnackbarOnAnyDeniedMultiplePermissionsListener snackbarOnDeniedPermissionListener = SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with((ViewGroup) findViewById(android.R.id.content), R.string.permission_read_external_storage)
                    .withOpenSettingsButton(R.string.menu_settings)
	                .withCallback(new Snackbar.Callback() {
	                    @Override
                        public void onShown(Snackbar snackbar) {
                            // Event handler for when the given Snackbar is visible
	                        super.onShown(snackbar);
	                    }

	                    @Override
						public void onDismissed(Snackbar snackbar, int event) {
							// Event handler for when the given Snackbar has been dismissed
							super.onDismissed(snackbar, event);
	                    }
	                }).build();
	        
	        MultiplePermissionsListener composite = new CompositeMultiplePermissionsListener(permissionlistener, snackbarOnDeniedPermissionListener);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Dexter.checkPermissions(composite, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			} else {
				Dexter.checkPermissions(composite, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}	
	}
	
	/**
	 * 크롭된 이미지 서버 업로드
	 */
	private void uploadCroppedImage() {
		// Null when no crop output file was ever set.
		if (croppedImageUri == null) {
			UiHelper.showToast(activityContext, R.string.photo_invalid_format, Toast.LENGTH_SHORT);
			return;
		}
		
		String croppedImagePath = MediaPathResolver.getInstance().getRealPathFromUri(activityContext, croppedImageUri);
		logger.d("uriCroppedImage: %s", croppedImagePath);
		
		File file = new File(croppedImagePath);
		// File.length returns 0 both for an empty file and for a path that does not exist, so
		// either case stops here.
		if (file.length() == 0) {
			UiHelper.showToast(activityContext, R.string.photo_invalid_format, Toast.LENGTH_SHORT);
			return;
		}
		
		// The modal progress stays up until onUploadedPhoto closes the screen.
		showModalProgress(true, R.string.photo_uploading);
		String url = new TalkApi().getBaseUrl() + "?attachPhoto";
		
		AjaxCallback<JSONObject> request = new AjaxCallback<JSONObject>();
		// A File param makes AQuery send a multipart post. The receiver and admin extras default
		// to -1 when absent. weakHandler calls onUploadedPhoto by name through a weak reference,
		// so that method's name and signature must stay as they are.
		request.url(url)
		.header("authToken", app.getAuthToken())
		.header("sdkVersion", Integer.toString(Build.VERSION.SDK_INT))
		.header("appVersion", Integer.toString(app.getVersionCode()))
		.header("package", app.getPackageName())
		.param("memberId", getIntent().getIntExtra("receiver", -1))
		.param("admin", getIntent().getIntExtra("admin", -1))
		.param("photo", file)
		.type(JSONObject.class)
		.weakHandler(this, "onUploadedPhoto");
		
		// Sends each stored session cookie with the upload request.
		PersistentCookieStore cookieStore = app.getCookieStore();
		if (cookieStore != null) {
			List<Cookie> cookies = cookieStore.getCookies();
			for (Cookie cookie : cookies) 
				request.cookie(cookie.getName(), cookie.getValue());
		}
		request.header("authToken", app.getAuthToken());
		
		AQuery aq = new AQuery(activityContext);
		aq.ajax(request);
	}
	
	
	@SuppressLint("DefaultLocale")
	public void onUploadedPhoto(String url, JSONObject json, AjaxStatus status) {
		logger.d("onUploadedPhoto(url=%s, json=%s, status=%s)", url, (json == null) ? "" : json.toString(), status.getMessage());
		
		Intent i = new Intent();
		try {
			// Only a non-null JSON body with HTTP 200 is read; anything else gets the generic
			// failure message.
			if (json != null && status.getCode() == 200) {
				Result result = Result.getInstance(json.toString());
				// On success the returned extra, which is the server's reference to the uploaded
				// file, goes back to the caller.
				if (json.has("success") && json.getBoolean("success")) {
					logger.d("사진 전송 완료: %s", json.getString("extra"));
					i.putExtra("file", result.getExtra());
					i.putExtra("admin", getIntent().getIntExtra("admin", -1));
					setResult(Activity.RESULT_OK, i);
				} else {
					logger.d("사진 전송 실패: %s", json.getString("reason"));
					String msg;
					// Each server reason maps to its own message. "exceeded" formats
					// result.intExtra into the text. "restriction" puts result.extra in place of
					// {1} and the day count from DateUtil.getDaysFromHours, with one decimal, in
					// place of {2}, so a count of 1.5 prints as 1.5.
					if ("exceeded".equals(json.getString("reason")))
						msg = String.format(getString(R.string.photo_exceeded_maximum), result.intExtra);
					else if ("not_login".equals(json.getString("reason")))
						msg = getString(R.string.error_not_login);
					else if ("not_image_file".equals(json.getString("reason")))
						msg = getString(R.string.photo_invalid_format);
					else if ("old_version".equals(json.getString("reason")))
						msg = getString(R.string.buddy_using_older_version);
					else if ("restriction".equals(result.reason)) 
						msg = getString(R.string.blocked_restriction).replace("{1}", result.extra)
								.replace("{2}", String.format(Locale.getDefault(), "%.1f", DateUtil.getDaysFromHours(result.longExtra)));
					else if ("blocked".equals(result.reason))
						msg = getString(R.string.blocked_word);
					else if ("no_item".equals(result.reason))
						msg = getString(R.string.photo_no_item);
					else
						msg = getString(R.string.photo_uploading_fail);
					
					// On failure the caller gets the cropped file's path, the message and the
					// reason.
					i.putExtra("file", croppedImageUri.getPath());
					i.putExtra("message", msg);
					i.putExtra("admin", getIntent().getIntExtra("admin", -1));
					i.putExtra("reason", result.reason);
					setResult(Activity.RESULT_CANCELED, i);
				}
			} else {
				logger.d("사진 등록 실패: %s", status.getMessage());
				String msg = getString(R.string.photo_uploading_fail);
				i.putExtra("file", croppedImageUri.getPath());
				i.putExtra("message", msg);
				i.putExtra("admin", getIntent().getIntExtra("admin", -1));
				setResult(Activity.RESULT_CANCELED, i);
			}
			
			// Runs only when no JSONException was thrown, after the result has been set.
			deleteTempFiles();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Reached in every case, including JSON errors, so the progress is always hidden and the
		// screen closed.
		showModalProgress(false);
		finish();
	} 
	
	/**
	 * 외부 임시 이미지 파일 생성
	 */
	private File createImageFile() {
		File image = null;
		
		boolean mounted = isSDCardMounted();
		try {
			if (mounted) {
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				if (dir != null) {
					String path = dir.getAbsolutePath();
					if (!StringUtil.isEmpty(path)) {
						// createTempFile adds random characters between the "photo"+millis prefix
						// and ".tmp" in the public Pictures directory; any exception leaves the
						// result null.
						image = File.createTempFile("photo" + Long.toString(System.currentTimeMillis()), ".tmp", new File(path));
					}
				}
			}
		} catch (Exception e) {}
		
		return image;
	}
	
	/**
	 * Resolves each Uri to a file path before deleting the camera capture (the app's own file; a
	 * picture picked from the album is the user's and stays) and the crop output.
	 */
	private void deleteTempFiles() {
		// 임시 파일 삭제
		
		if (capturedImageUri != null && "com.telderel.file.provider".equals(capturedImageUri.getAuthority())) {
			// The Uri is turned into a file path before deleting; a missing file is skipped.
			String capturedImagePath = MediaPathResolver.getInstance().getRealPathFromUri(activityContext, capturedImageUri);
			File file = new File(capturedImagePath);
			if (file.exists()) file.delete();
		}
		
		if (croppedImageUri != null) {
			String croppedImagePath = MediaPathResolver.getInstance().getRealPathFromUri(activityContext, croppedImageUri);
			File file = new File(croppedImagePath);
			if (file.exists()) file.delete();
		}
	}
	
}
