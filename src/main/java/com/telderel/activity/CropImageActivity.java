/*
 * Lets the user crop a captured image, rotating it in 90-degree steps, and write the crop as a
 * JPEG to a target location. The launching intent supplies the source and target Uris. initialize
 * sets a cancelled result first, resolves the source to a file path and starts DecodeTask, which
 * decodes a bitmap bounded by the screen size off the UI thread and hands it to the crop view.
 * Save compresses the cropped bitmap to the target path and returns that Uri with RESULT_OK; a
 * failure leaves the result cancelled.
 */
package com.telderel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.shamanland.fonticon.FontIconDrawable;
import com.telderel.R;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.util.BitmapUtil;
import com.telderel.util.MediaPathResolver;
import com.telderel.util.StringUtil;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class CropImageActivity extends ActionBarBaseActivity {

    /**
     * Menu ids created in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private final int saveMenuId = 1;
    private final int rotateMenuId = 2;
    private final int rotateDegrees = 90;
    /**
     * Decoding tries at most three target sizes: the full screen, half of it and a third.
     */
    private final int maxDecodeAttempts = 3;
    private CropImageView cropView;
    private Uri croppedUri;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_crop_image);

        initialize();
    }

    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItemCompat.setShowAsAction(
                menu.add(0, rotateMenuId, 0, R.string.rotate)
                        .setIcon(FontIconDrawable.inflate(this, R.xml.ic_rotate)),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(
                menu.add(0, saveMenuId, 0, R.string.save)
                        .setIcon(FontIconDrawable.inflate(this, R.xml.ic_save)),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == saveMenuId) {
            saveCroppedImage();
        } else if (item.getItemId() == rotateMenuId) {
            rotateImage();
        }
        return true;
    }

    private void initialize() {
        logger.d("CropImageActivity.initialize()");

        // Cancelled is the default, so backing out or any early finish reports no crop to the
        // caller.
        setResult(RESULT_CANCELED);

        cropView = (CropImageView) findViewById(R.id.imageView);
        cropView.setGuidelines(1);

        Intent intent = getIntent();
        final Uri uriCapturedImage = intent.getParcelableExtra("INTENT_CAPTURED_IMAGE");
        croppedUri = intent.getParcelableExtra("INTENT_CROPPED_IMAGE");

        // A missing source, a source with an empty path or a missing target ends the screen at
        // once with the cancelled result.
        if (uriCapturedImage == null || StringUtil.isEmpty(uriCapturedImage.getPath()) || croppedUri == null) {
            logger.d(croppedUri == null ? "크롭된 이미지 저장용" : "캡쳐 이미지 파일 존재하지 않음");
            this.finish();
            return;
        }

        logger.d("uriCapturedImage.getPath(): %s", uriCapturedImage.getPath());
        logger.d("uriCroppedImage.getPath(): %s", croppedUri.getPath());

        String filePath = MediaPathResolver.getInstance().getRealPathFromUri(activityContext, uriCapturedImage);
        logger.d("uriCapturedImage.filePath: %s", filePath);
        loadImage(filePath);
    }

    private void loadImage(String path) {
        // Screen size bounds the decoded bitmap so large photos are sampled down.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        DecodeTask task = new DecodeTask(cropView, size.x, size.y);
        task.execute(path);
    }

    class DecodeTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Held weakly so a running task does not keep a finished activity's view alive.
         */
        private final WeakReference<CropImageView> viewRef;
        private int maxWidth;
        private int maxHeight;

        public DecodeTask(CropImageView imageView, int maxWidth, int maxHeight) {
            viewRef = new WeakReference<>(imageView);

            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Each failed decode retries with a smaller target size
            for (int i = 1; i <= maxDecodeAttempts; i++) {
                // On a 1080x1920 screen the attempts target 1080x1920, then 540x960, then 360x640;
                // once the memory flag is set, every decode passes 4 as an extra argument.
                try {
                    return i > maxDecodeAttempts ? null :
                            prefs.getBoolean("error.image.memory", false)
                                    ? BitmapUtil.decodeSampledBitmapFromFile(params[0], maxWidth / i, maxHeight / i, 4)
                                    : BitmapUtil.decodeSampledBitmapFromFile(params[0], maxWidth / i, maxHeight / i);
                } catch (Exception | OutOfMemoryError e) {
                    // Records the failure so this and later decodes, even in later sessions, take
                    // the flagged branch.
                    prefs.edit().putBoolean("error.image.memory", true).apply();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Null means every attempt failed.
            if (bitmap == null) {
                toast(R.string.photo_invalid_format, Toast.LENGTH_LONG);
            } else {
                CropImageView imageView = viewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    private void saveCroppedImage() {
        try {
            // Writes the crop as a full-quality JPEG to the target file and returns the target Uri
            // as the result data.
            Bitmap image = cropView.getCroppedImage();
            if (cropView == null) {
                toast(R.string.photo_invalid_format, Toast.LENGTH_LONG);
                finish();
                return;
            }
            String filePath = MediaPathResolver.getInstance().getRealPathFromUri(activityContext, croppedUri);
            logger.d("uriCroppedImage.filePath: %s", filePath);
            FileOutputStream fos = new FileOutputStream(filePath);
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            Intent intent = new Intent();
            intent.setData(croppedUri);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            logger.e("save(): Error -> %s", e.getMessage());
            setResult(Activity.RESULT_CANCELED);
            toast(R.string.photo_invalid_format, Toast.LENGTH_LONG);
        }
    }

    private void rotateImage() {
        try {
            if (cropView != null) {
                // Each tap turns the image by 90 degrees; errors are only logged.
                cropView.rotateImage(rotateDegrees);
            }
        } catch (Exception e) {
            logger.d(e.getMessage());
        }
    }
}
