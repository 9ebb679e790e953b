package com.telderel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.common.helpers.AppLogger;
import com.telderel.global.Application;

/**
 * ScrollView that reports scroll positions to a listener
 */
public class SmartScrollView extends ScrollView {

    /**
     * Callbacks for scroll position events
     */
    public interface ScrollEventListener {

        void onScrollToBottom();
        void onScrollToUpThreshold();
        void onScrollToDownThreshold();
        void onScrollToTop();
    }

    private ScrollEventListener scrollListener;

    // Reference to application logger
    private AppLogger logger;

    private int upThreshold, downThreshold;

    public SmartScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        logger = Application.getInstance().logger;
        upThreshold = -1;
        downThreshold = -1;
    }

    public SmartScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        logger = Application.getInstance().logger;
        upThreshold = -1;
        downThreshold = -1;
    }

    /**
     * Set scroll event listener
     *
     * @param scrollListener listener to notify, or null
     */
    public void setOnScrollListener(ScrollEventListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Set a threshold from top of the view that will trigger a callback when the view is scrolled up beyond
     *
     * @param pixels threshold in pixels, -1 to disable
     */
    public void setUpThreshold(int pixels) {

        upThreshold = pixels;
    }

    /**
     * Set a threshold from top of the view that will trigger a callback when the view is scrolled down beyond
     *
     * @param pixels threshold in pixels, -1 to disable
     */
    public void setDownThreshold(int pixels) {

        downThreshold = pixels;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldL, int oldT) {

        // Needs at least one child; with none, getChildAt returns null.
        View view = getChildAt(getChildCount() - 1);
        // Distance from the visible bottom to the child's bottom. For example, child top 0, bottom
        // 1200, height 400 and scrollY 800 give 0, which counts as the bottom.
        int diff = (view.getBottom() - (getHeight() + getScrollY() + view.getTop()));
        // The bottom takes priority: threshold and top callbacks are skipped for that change,
        // including when content fits without scrolling.
        if (diff <= 0) {
            if (scrollListener != null) {
                scrollListener.onScrollToBottom();
            }
        }
        else if (scrollListener != null) {

            // Repeats on each scroll change past the threshold. Both threshold callbacks fire
            // together when t lies between downThreshold and upThreshold.
            if (upThreshold > -1 && t < upThreshold) {

                // Above the up threshold
                scrollListener.onScrollToUpThreshold();
            }

            if (downThreshold > -1 && t > downThreshold) {

                // Below the down threshold
                scrollListener.onScrollToDownThreshold();
            }

            if (t == 0) {

                scrollListener.onScrollToTop();
            }
        }

        // Listeners run before the superclass sees the change.
        super.onScrollChanged(l, t, oldL, oldT);
    }
}
