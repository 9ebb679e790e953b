/*
 * Scroll view that reports when the user keeps dragging while it is scrolled to the very top. The
 * listener and its hold delay are set together; each ACTION_DOWN clears the timer, the first move
 * at scroll position 0 starts it, and every later move at the top once the delay has passed calls
 * the listener again.
 */
package com.telderel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.common.helpers.AppLogger;
import com.telderel.global.Application;

public class ProfileScrollView extends ScrollView {
	private AppLogger logger = Application.getInstance().logger;
	/**
	 * -1 means the timer has not started in the current gesture.
	 */
	private long touchStartTime = -1;
	private long holdDelay;
	private OnScrollTopListener listener;
	
	public ProfileScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProfileScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollTopListener(OnScrollTopListener listener, long holdDelay) {
		this.listener = listener;
		this.holdDelay = holdDelay;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = getScrollY();
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchStartTime = -1;
		}
		
		// notify once the view has been held at the top for the hold delay
		if (listener != null && event.getAction() == MotionEvent.ACTION_MOVE) {
			if (y == 0) {
				if (touchStartTime == -1) {
					// The start time stays set for the rest of the gesture, even if the view
					// scrolls away from the top and back.
					touchStartTime = System.currentTimeMillis();
				}
				long now = System.currentTimeMillis();
				if (Math.abs(touchStartTime - now) >= holdDelay) {
					listener.onScrollTopAndKeep();
				}
			}
		}
		
		// Away from the top, parents are asked not to take the touch stream, so the gesture keeps
		// scrolling this view.
		if (y != 0) requestDisallowInterceptTouchEvent(true);
		
		return super.onTouchEvent(event);
	}

	public interface OnScrollTopListener {
		public void onScrollTopAndKeep();
	}
}
