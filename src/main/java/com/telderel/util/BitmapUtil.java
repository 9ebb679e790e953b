/*
 * Decodes image files into smaller bitmaps in two passes. The first pass reads only the
 * dimensions, calculateInSampleSize turns them into a subsampling factor, and the second pass
 * decodes at that factor. It also inflates a font-icon drawable from an XML resource and sets it
 * to show the given text.
 */
package com.telderel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.shamanland.fonticon.FontIconDrawable;
import com.telderel.R;

public class BitmapUtil {
    /**
     * 디코딩 성능을 위하여 조정된 크기 (1/2 크기)로 비트맵 생성
     */
    public static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
        // Uses a base of 2, so the factor can only take the values 1, 2, 4, 8 and so on.
        return decodeSampledBitmapFromFile(filePath, reqWidth, reqHeight, 2);
    }

    /**
     * 디코딩 성능을 위하여 조정된 크기 (1/x 크기)로 비트맵 생성
     *
     * @param baseWeight 2, 2^1
     */
    public static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight, int baseWeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // The bounds-only decode fills outWidth and outHeight without allocating pixels, and the
        // factor is computed from those.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, baseWeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, options);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, int baseWeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Multiplies the factor by the base while both halved sides, divided by it, still meet
            // the request; an image already within the request keeps 1. Example: 4000x3000 to
            // 500x500 with base 2 gives halves 2000x1500; factors 1 and 2 pass, then
            // 1500/4=375<500 stops the loop at 4.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= baseWeight;
            }
        }

        return inSampleSize;
    }

    public static Drawable getFontIconDrawable(Context context, String text) {
        FontIconDrawable drawable = FontIconDrawable.inflate(context, R.xml.ic_item_image);

        drawable.setText(text);

        return drawable;
    }
}
