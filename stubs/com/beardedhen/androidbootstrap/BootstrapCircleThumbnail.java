// Stand-in for Android-Bootstrap's round thumbnail (com.beardedhen.androidbootstrap.BootstrapCircleThumbnail),
// which is not available here: an ImageView that clips its picture to a circle.
package com.beardedhen.androidbootstrap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BootstrapCircleThumbnail extends ImageView {
    private final Path circle = new Path();

    public BootstrapCircleThumbnail(Context context) {
        super(context);
    }

    public BootstrapCircleThumbnail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BootstrapCircleThumbnail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circle.reset();
        // Border attributes set in XML are ignored here, unlike the library's thumbnail.
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
    }
}
