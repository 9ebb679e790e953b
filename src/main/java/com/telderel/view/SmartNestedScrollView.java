package com.telderel.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

import com.common.helpers.AppLogger;
import com.telderel.global.Application;

/**
 * NestedScrollView that reports scroll positions to a listener
 */
public class SmartNestedScrollView extends NestedScrollView {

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

    /**
     * -1 disables a threshold. Any value above -1, including 0, enables it.
     */
    private int upThreshold, downThreshold;

    public SmartNestedScrollView(Context context) {
        super(context);
        logger = Application.getInstance().logger;
        upThreshold = -1;
        downThreshold = -1;
    }

    public SmartNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        logger = Application.getInstance().logger;
        upThreshold = -1;
        downThreshold = -1;
    }

    public SmartNestedScrollView(Context context, AttributeSet attrs, int defStyle) {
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

        // Measures against the last child. The view must hold at least one child, otherwise
        // getChildAt returns null.
        View view = getChildAt(getChildCount() - 1);
        // How far the child's bottom lies below the visible bottom. For example, child top 0,
        // bottom 1500, height 500 and scrollY 1000 give 0, which counts as the bottom.
        int diff = (view.getBottom() - (getHeight() + getScrollY() + view.getTop()));
        // At the bottom only onScrollToBottom fires. Content no taller than the view always lands
        // here, so onScrollToTop never fires for it.
        if (diff <= 0) {
            if (scrollListener != null) {
                scrollListener.onScrollToBottom();
            }
        }
        else if (scrollListener != null) {

            // Fires on every scroll change while past the threshold, not only when it is crossed.
            // If upThreshold exceeds downThreshold, both callbacks can fire for one change.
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

        // Listeners are notified before the superclass handles the change.
        super.onScrollChanged(l, t, oldL, oldT);
    }
}
