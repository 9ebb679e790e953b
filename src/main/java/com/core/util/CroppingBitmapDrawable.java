package com.core.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * A drawable that scales an image to the available width of its view, sizes the view's height by the given ratio and crops the image to fit.
 */
public class CroppingBitmapDrawable extends BitmapDrawable
{
	/**
	 * Held weakly so the drawable does not keep the view alive; once the view is collected, draw
	 * falls back to plain bitmap drawing.
	 */
	private WeakReference<ImageView> imageRef;

	private float widthRatio;
	private float verticalBias;

	/**
	 * Set only after a height update from draw finds a width and layout params. The constructor
	 * passes init=false, so draw keeps retrying until then.
	 */
	private boolean sized;

	private Matrix matrix;
	/**
	 * Bitmap width the cached matrix was built for. The cache key ignores view width.
	 */
	private int matrixWidth;

	public CroppingBitmapDrawable(final Resources res, final Bitmap bitmap, final ImageView image, final float widthRatio, final float verticalBias)
	{
		super(res, bitmap);
		imageRef = new WeakReference<ImageView>(image);
		this.widthRatio = widthRatio;
		this.verticalBias = verticalBias;
		// With MATRIX scale type and an identity matrix, the view adds no scaling of its own, so
		// drawScaled controls the whole placement.
		image.setScaleType(ImageView.ScaleType.MATRIX);
		image.setImageMatrix(new Matrix());
		// The view is often not laid out yet; then the width is 0, this does nothing, and the
		// first draw tries again.
		updateViewHeight(image, bitmap, false);
	}

	/**
	 * A positive layout width wins. MATCH_PARENT and WRAP_CONTENT are negative, so the measured
	 * width is used instead. Returns 0 or less when no width is known yet.
	 */
	private int getAvailableWidth(final ImageView image)
	{
		int availWidth;
		final ViewGroup.LayoutParams layout = image.getLayoutParams();
		if(layout != null)
		{
			availWidth = layout.width;
		}
		else
		{
			availWidth = 0;
		}
		if(availWidth <= 0)
		{
			availWidth = image.getWidth();
		}
		if(availWidth > 0)
		{
			availWidth -= image.getPaddingLeft() + image.getPaddingRight();
		}
		return availWidth;
	}

	// should match desired behavior of what base Image view would do (more or less); except for the crop part
	@Override
	public void draw(final Canvas canvas)
	{
		ImageView image = null;
		if(imageRef != null)
		{
			image = imageRef.get();
		}
		// A widthRatio of 0 disables cropping and leaves sizing to the view's normal scale type.
		if(widthRatio == 0f || image == null)
		{ // no pre-scaling, indicating it should be sized using e.g. fitXY, center etc
			super.draw(canvas);
		}
		else
		{
			drawScaled(canvas, image, getBitmap());
		}
	}

	private void drawScaled(final Canvas canvas, final ImageView image, final Bitmap bitmap)
	{
		final Matrix matrix = computeMatrix(image, bitmap);
		if(matrix != null)
		{
			final int vPadding = image.getPaddingTop() + image.getPaddingBottom();
			final int hPadding = image.getPaddingLeft() + image.getPaddingRight();
			// need to clip out anything outside of padding
			if(vPadding > 0 || hPadding > 0)
			{
				// Keeps the scaled bitmap out of the bottom and right padding.
				canvas.clipRect(0, 0, image.getWidth() - hPadding, image.getHeight() - vPadding);
			}
			canvas.drawBitmap(bitmap, matrix, getPaint());
		}
		if(!sized)
		{
			updateViewHeight(image, bitmap, true);
		}
	}

	private void updateViewHeight(final ImageView image, final Bitmap bitmap, final boolean init)
	{
		final int availWidth = getAvailableWidth(image);
		if(availWidth > 0)
		{
			// For example, a 400x300 bitmap, width 200 and widthRatio Float.MAX_VALUE give 0.75 *
			// 200 = 150, plus vertical padding.
			final int height = scaledHeight(bitmap.getWidth(), bitmap.getHeight(), availWidth) + image.getPaddingTop() + image.getPaddingBottom();
			final ViewGroup.LayoutParams layout = image.getLayoutParams();
			if(layout != null)
			{
				// Only sets layout params on a real change, so repeated draws do not trigger
				// endless layout passes.
				if(height != layout.height)
				{
					layout.height = height;
					image.setLayoutParams(layout);
				}
				if(init)
				{
					sized = true;
				}
			}
		}
	}

	private int scaledHeight(final int width, final int height, final int availWidth)
	{
		float ratio = widthRatio;
		// Float.MAX_VALUE is a sentinel, not a real ratio.
		if(widthRatio == Float.MAX_VALUE)
		{ // max means use actual source image ratio
			ratio = ((float) height) / width;
		}
		// Truncates toward zero.
		return (int) (ratio * availWidth);
	}

	/**
	 * Computes a crop matrix; cached as long as the bitmap width does not change.
	 */
	private Matrix computeMatrix(final ImageView image, final Bitmap bitmap)
	{
		final int bW = bitmap.getWidth();
		if(matrix != null && bW == matrixWidth)
		{
			return matrix;
		}
		final int bH = bitmap.getHeight();
		final int vWidth = getAvailableWidth(image);
		final int vHeight = scaledHeight(bW, bH, vWidth);
		// all dimensions must be positive; can not yet compute scaling or clipping
		if(bW <= 0 || bH <= 0 || vWidth <= 0 || vHeight <= 0)
		{
			return null;
		}
		if(matrix == null || bW != matrixWidth)
		{
			matrix = new Matrix();

			float xscale, yscale;
			float tx, ty;

			boolean xDominant;

			// Compares aspect ratios by cross-multiplying, which avoids division. For example, a
			// 400x300 bitmap in a 200x100 view gives 40000 < 60000, so the width dominates.
			if(bW * vHeight >= vWidth * bH)
			{ // bitmap relatively wider than view
				xDominant = false;
			}
			else
			{ // bitmap relatively taller than view
				xDominant = true;
			}
			if(xDominant)
			{
				// scale to fit the width, and then clip vertically
				xscale = yscale = ((float) vWidth) / bW;
				tx = 0.f;
				// The scaled height exceeds vHeight here, so ty is zero or negative. The offset
				// ratio sets how much of the overflow is cut from the top. In the example above,
				// scale 0.5 gives height 150 and ty = -50 * ratio.
				ty = (vHeight - (yscale * bH)) * computeOffsetRatio(bW, bH);
			}
			else
			{
				// scale using height, clip horizontally, centered
				xscale = yscale = ((float) vHeight) / bH;
				tx = (vWidth - (xscale * bW)) * 0.5f;
				ty = 0.f;
			}
			matrix.setScale(xscale, yscale);
			matrix.postTranslate(tx, ty);
			matrixWidth = bW;
		}
		return matrix;
	}

	private float computeOffsetRatio(final int width, final int height)
	{
		if(verticalBias != Float.MAX_VALUE)
		{
			// Maps verticalBias 1 to 0 (keep top), 0 to 0.5 (centered) and -1 to 1 (keep bottom).
			return (1.0f - verticalBias) / 2;
		}
		// height to width ratio limited to [1, 1.5], mapped to an offset between 0.25 and 0.5
		final float ratio = Math.max(1.0f, Math.min(1.5f, ((float) height) / width));
		// Square or wider bitmaps give 0.5 (centered); a height/width ratio of 1.5 or more gives
		// 0.25, cropping mostly from the bottom.
		return (1.5f - ratio) / 2 + 0.25f;
	}
}
