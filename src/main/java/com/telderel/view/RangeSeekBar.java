/*
 * Draws a horizontal bar with two draggable thumbs that select a sub-range between an absolute
 * minimum and maximum of any supported Number type. The selection is kept as two normalized values
 * in [0, 1] with min never above max; pixel positions and typed values are converted to and from
 * that scale through the padding, view width and the absolute bounds. onTouchEvent picks the thumb
 * under the first touch, moves it on drags and taps, and reports the typed range to the listener
 * on release and, if enabled, while dragging. The normalized pair is also what onSaveInstanceState
 * stores and onRestoreInstanceState reads back.
 */
package com.telderel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.telderel.R;

import java.math.BigDecimal;

public class RangeSeekBar<T extends Number> extends ImageView {
	
	public static final int HIGHLIGHT_COLOR = Color.argb(0xff,  0x33, 0xb5, 0xe5);
	
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Bitmap thumbNormal = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal);
	private final Bitmap thumbPressed = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_pressed);

	private final float thumbWidth = thumbNormal.getWidth();
	/**
	 * Padding equals half a thumb width, so a thumb centred at either end of the track still fits
	 * inside the view.
	 */
	private final float halfThumbWidth = 0.5f*thumbWidth;
	private final float halfThumbHeight = 0.5f*thumbNormal.getHeight();
	/**
	 * The track is drawn at 30% of half the thumb height, centred vertically.
	 */
	private final float trackHeight = 0.3f*halfThumbHeight;
	private final float padding = halfThumbWidth;

	private final T absoluteMinValue;
	private final T absoluteMaxValue;
	private final double minDouble;
	private final double maxDouble;
	private final NumberType numberType;
	
	/**
	 * Both normalized values are kept within [0, 1] with normalizedMin <= normalizedMax by the two
	 * setters.
	 */
	private double normalizedMin = 0d;
	private double normalizedMax = 1d;
	private Thumb pressedThumb = null;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;
	
	private float downX;
	/**
	 * Replaced with a real pointer id on ACTION_DOWN before any other use.
	 */
	private int activePointerId = 255;
	private int touchSlop; // pixel distance to distinguish touch event that might be intended to scroll
	private boolean dragging;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMaxValue = absoluteMaxValue;
		minDouble = absoluteMinValue.doubleValue();
		maxDouble = absoluteMaxValue.doubleValue();
		// Throws IllegalArgumentException for Number classes outside the seven listed in
		// NumberType.
		numberType = NumberType.fromNumber(absoluteMinValue);
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		initTouchSlop();
	}
	
	private final void initTouchSlop() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }
	
	public void setNotifyWhileDragging(boolean notifyWhileDragging) {
		this.notifyWhileDragging = notifyWhileDragging;
	}

	public T getAbsoluteMinValue() {
		return absoluteMinValue;
	}

	public T getAbsoluteMaxValue() {
		return absoluteMaxValue;
	}

	public T getSelectedMinValue() {
		return valueFromNormalized(normalizedMin);
	}

	public void setSelectedMinValue(T value) {
		// When both absolute bounds are equal the min thumb goes to 0 instead of dividing by zero.
		if (0 == (maxDouble-minDouble)) {
			setNormalizedMinValue(0d);
		} else {
			setNormalizedMinValue(normalizeValue(value));
		}
	}

	public T getSelectedMaxValue() {
		return valueFromNormalized(normalizedMax);
	}

	public void setSelectedMaxValue(T value) {
		if (0 == (maxDouble-minDouble)) {
			setNormalizedMaxValue(1d);
		} else {
			setNormalizedMaxValue(normalizeValue(value));
		}
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
            return false;
        }
        
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
            	// The last pointer in the event becomes the active pointer, and its x is the
            	// reference for the touch-slop test.
            	activePointerId = event.getPointerId(event.getPointerCount() - 1);
                downX = event.getX(event.findPointerIndex(activePointerId));
                
            	pressedThumb = getPressedThumb(downX);
            	
                // A touch away from both thumbs is left to ImageView's own handling.
                if (pressedThumb == null) return super.onTouchEvent(event);
                
                setPressed(true);
                invalidate();
                startDragging();
                trackTouchEvent(event);
                attemptClaimDrag();
                break;
            }
            case MotionEvent.ACTION_MOVE:
            	if (pressedThumb != null) {
	                if (dragging) {
	                    trackTouchEvent(event);
	                } else {
	                    // start dragging once the pointer has moved beyond the touch slop
	                    final float x = event.getX(event.findPointerIndex(activePointerId));
	
	                    // Until the pointer has moved past the slop in x, the thumb stays where it
	                    // is.
	                    if (Math.abs(x - downX) > touchSlop) {
	                        setPressed(true);
	                        invalidate();
	                        startDragging();
	                        trackTouchEvent(event);
	                        attemptClaimDrag();
	                    }
	                }
	
	                // Listener updates happen on each move only when setNotifyWhileDragging(true)
	                // was called; otherwise they wait for ACTION_UP.
	                if (notifyWhileDragging && listener != null) {
	                	listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
	                }
            	}
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
	                trackTouchEvent(event);
	                stopDragging();
	                setPressed(false);
                } else { // touch gesture completed
	                // A press and release without a drag still moves the pressed thumb to the
	                // release point, because trackTouchEvent only acts while a thumb is held.
	                startDragging();
	                trackTouchEvent(event);
	                stopDragging();
            	}
               	pressedThumb = null;
               	invalidate();
                if (listener != null) listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A new pointer takes over as the active one, and its x becomes the new drag
                // reference.
                final int index = event.getPointerCount() - 1;
                downX = event.getX(index);
                activePointerId = event.getPointerId(index);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            	if (dragging) {
                    stopDragging();
                    setPressed(false);
            	}
                invalidate();
                break;
        }
        return true;
	}
	
	private final void onSecondaryPointerUp(MotionEvent ev) {
        // The index of the lifted pointer is taken from the action bits; if it was the active one,
        // the other of the first two pointers takes over.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            downX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }
	
	/**
	 * Only the pressed thumb moves, and its setter stops it at the other thumb.
	 */
	private final void trackTouchEvent(MotionEvent event) {
        final float x = event.getX(event.findPointerIndex(activePointerId));
        if (Thumb.MIN.equals(pressedThumb)) {
        	setNormalizedMinValue(xToNormalized(x));
        } else if (Thumb.MAX.equals(pressedThumb)) {
        	setNormalizedMaxValue(xToNormalized(x));
        }
    }
	
	private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }
	
	void startDragging() {
        dragging = true;
        
    }
	
	void stopDragging() {
        dragging = false;
    }

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Try for a width based on our minimum
		int minw = 200;
		int w = View.MeasureSpec.getMode(widthMeasureSpec)==View.MeasureSpec.UNSPECIFIED ? minw : View.MeasureSpec.getSize(widthMeasureSpec);
		int h = thumbNormal.getHeight();
		// Width is 200 px when the parent leaves it unspecified; height is the thumb bitmap's
		// height, capped by the parent's size when one is given.
		setMeasuredDimension(w, View.MeasureSpec.getMode(heightMeasureSpec)==View.MeasureSpec.UNSPECIFIED	? h : Math.min(h, View.MeasureSpec.getSize(heightMeasureSpec)));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The grey track spans between the paddings; the same rectangle is then narrowed to the
		// two thumb positions for the highlighted range.
		RectF rect = new RectF(padding, 0.5f*(getHeight()-trackHeight),  getWidth()-padding, 0.5f*(getHeight()+trackHeight));
		
		// draw seek bar background line
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		paint.setAntiAlias(true);
		canvas.drawRect(rect, paint);

		// draw seek bar active range line
		rect.left = normalizedToX(normalizedMin);
		rect.right = normalizedToX(normalizedMax);
		paint.setColor(HIGHLIGHT_COLOR);
		
		canvas.drawRect(rect, paint);
		
		// draw minimum thumb
		drawThumb(normalizedToX(normalizedMin), Thumb.MIN.equals(pressedThumb), canvas);
		// draw maximum thumb
		drawThumb(normalizedToX(normalizedMax), Thumb.MAX.equals(pressedThumb), canvas);
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("SUPER", super.onSaveInstanceState());
		bundle.putDouble("MIN", normalizedMin);
		bundle.putDouble("MAX", normalizedMax);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable parcel) {
		Bundle bundle = (Bundle) parcel;
		super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
		normalizedMin = bundle.getDouble("MIN");
		normalizedMax = bundle.getDouble("MAX");
	}
	
	private void drawThumb(float screenCoord, boolean pressed, Canvas canvas) {
		canvas.drawBitmap(pressed ? thumbPressed : thumbNormal, screenCoord-halfThumbWidth, 0.5f*getHeight()-halfThumbHeight, paint);
	}

	/**
	 * Returns null when the touch lies more than half a thumb width from both thumb centres.
	 */
	private Thumb getPressedThumb(float touchX) {
		boolean minThumbPressed = isThumbNear(touchX, normalizedMin);
		boolean maxThumbPressed = isThumbNear(touchX, normalizedMax);

		if (minThumbPressed && maxThumbPressed) {
			// if both thumbs are pressed (they lie on top of each other), choose the one with more room to drag. 
			return (touchX / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;
		} else if (minThumbPressed) {
			return Thumb.MIN;
		} else if (maxThumbPressed) {
			return Thumb.MAX;
		} else {
			return null;
		}
	}

	private boolean isThumbNear(float touchX, double normalizedThumbValue) {
		return Math.abs(touchX - normalizedToX(normalizedThumbValue)) <= halfThumbWidth;
	}

	public void setNormalizedMinValue(double value) {
		// Clamped to the current max and to [0, 1]; with max at 0.4, a request for 0.7 stores 0.4
		// and a request for -0.2 stores 0.
		normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
		invalidate();
	}

	public void setNormalizedMaxValue(double value) {
		normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
		invalidate();
	}

	@SuppressWarnings("unchecked")
	private T valueFromNormalized(double normalized) {
		// Linear map back to the absolute range, then cast by the number type; with bounds 0 and
		// 100, 0.333 gives 33.3, which becomes 33 for Integer.
		return (T) numberType.toNumber(minDouble + normalized*(maxDouble-minDouble));
	}
	
	private double normalizeValue(T value) {
		// Linear map from the absolute range, e.g. bounds 10 and 50 with value 20 give (20 - 10) /
		// 40 = 0.25; values outside the bounds are clamped later by the setters.
		return (0 != (maxDouble-minDouble)) ? (value.doubleValue()-minDouble) / (maxDouble-minDouble) : 0d;
	}

	/**
	 * Converts a normalized value to a Number object in the value space between absolute minimum and maximum.
	 */
	private static enum NumberType {
		LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

		public static <E extends Number> NumberType fromNumber(E value) throws IllegalArgumentException {
			if (value instanceof Long) {
				return LONG;

			} else if (value instanceof Double) {
				return DOUBLE;

			} else if (value instanceof Integer) {
				return INTEGER;

			} else if (value instanceof Float) {
				return FLOAT;

			} else if (value instanceof Short) {
				return SHORT;

			} else if (value instanceof Byte) {
				return BYTE;

			} else if (value instanceof BigDecimal) {
				return BIG_DECIMAL;

			} else {
				throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
			}
		}

		/**
		 * Narrowing casts drop the fraction, so 24.9 becomes 24 for LONG, INTEGER, SHORT and BYTE;
		 * BIG_DECIMAL uses the exact binary value of the double.
		 */
		public Number toNumber(double value) {
			switch (this) {
			case LONG:
				return (long) value;
			case DOUBLE:
				return value;
			case INTEGER:
				return (int) value;
			case FLOAT:
				return (float) value;
			case SHORT:
				return (short) value;
			case BYTE:
				return (byte) value;
			case BIG_DECIMAL:
				return new BigDecimal(value);
			}

			throw new InstantiationError("can't convert " + this + " to a Number object");
		}
	}
	
	private float normalizedToX(double value) {
		// With padding 20 and width 500, 0.25 maps to 20 + 0.25 * 460 = 135 px.
		return (float) (padding+value*(getWidth()-2f*padding));
	}
	
	private double xToNormalized(float x) {
		int width = getWidth();
		// Inverse of normalizedToX, clamped to [0, 1]; a view no wider than both paddings maps
		// every x to 0.
		return width <= 2f*padding ? 0d : Math.min(1d, Math.max(0d, (x-padding) / (width-2f*padding)));
	}
	
	private enum Thumb {
		MIN, MAX
	}
	
	/**
	 * Callback listener interface to notify about changed range values.
	 *
	 * @param <T> the Number type the RangeSeekBar has been initialized with
	 */
	public interface OnRangeSeekBarChangeListener<T> {
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}
}
