package com.telderel.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.common.helpers.AppLogger;
import com.telderel.global.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

public class MediaPathResolver {
    private static MediaPathResolver instance;

    public static MediaPathResolver getInstance() {
        if (instance == null) {
            // The instance is created on first use and reused by every later call.
            instance = new MediaPathResolver();
        }
        return instance;
    }

    public String getRealPathFromUri(Context context, Uri contentUri) {
        String result = null;
        if (contentUri != null && !StringUtil.isEmpty(contentUri.toString())) {
            AppLogger logger = Application.getInstance().logger;
            logger.d("contentUri: %s", contentUri.toString());
            File file = new File(contentUri.getPath());
            // If the Uri's path already names an existing file, that path is returned without any
            // lookup.
            if (file.exists()) {
                result = contentUri.getPath();
            } else if (contentUri.toString().startsWith("file://")) {
                String temp = contentUri.toString().replace("file://", "");
                result = temp;
                try {
                    temp = URLDecoder.decode(temp, "UTF-8");
                    result = temp;
                    logger.d("result: %s", result);
                } catch (Exception e) {
                }
            } else if (contentUri.toString().startsWith(String.format("content://%s.file.provider/external_files/Pictures", "com.telderel"))) {
                File folderpath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                // Only the prefix is swapped for the public Pictures directory. A Uri ending in
                // /Pictures/a.jpg maps to that directory's absolute path followed by /a.jpg.
                result = contentUri.toString().replace(String.format("content://%s.file.provider/external_files/Pictures", "com.telderel"), folderpath.getAbsolutePath());
                logger.d("result: %s", result);
            } else {
                if (contentUri.toString().startsWith("content://com.google.android.apps.photos.content")) {
                    // Copy the image into the media store to get a uri that can be queried for its path
                    logger.d("image from com.google.android.apps.photos");
                    InputStream in = null;
                    try {
                        in = context.getContentResolver().openInputStream(contentUri);
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        // If reading or decoding fails, contentUri keeps its original value and
                        // the query below runs on the Photos Uri itself.
                        contentUri = saveBitmap(context, bmp);
                        logger.d("new contentUri: %s", contentUri.toString());
                    } catch (Exception e) {
                        logger.e("error -> %s", e.getMessage());
                        e.printStackTrace();
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                logger.e("error -> %s", e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                }
                Cursor cursor = null;
                try {
                    String[] proj = {MediaStore.Images.Media.DATA};
                    cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                    if (cursor == null) {
                        // With no cursor, the Uri's own path is used as the answer.
                        result = contentUri.getPath();
                    } else {
                        int column_index = 0;
                        column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        // The column is read only when there is a row and the column's index is in
                        // range. Otherwise the result stays null.
                        if (cursor.getCount() > 0 && column_index > -1 && column_index < cursor.getColumnCount()) {
                            result = cursor.getString(column_index);
                            logger.d("path: %s", result);
                        }
                    }
                } finally {
                    // The cursor is closed whether the query succeeds or throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Inserts the bitmap into the shared image media store under the title "Title" and parses the
     * returned string into the Uri of the new entry.
     */
    private Uri saveBitmap(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null);
        return Uri.parse(path);
    }
}
