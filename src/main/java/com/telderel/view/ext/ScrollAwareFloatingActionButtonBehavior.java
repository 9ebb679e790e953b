package com.telderel.view.ext;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * FAB behavior that hides the button on scroll down and shows it on scroll up
 */
public class ScrollAwareFloatingActionButtonBehavior extends FloatingActionButton.Behavior {

    /**
     * This constructor signature lets the behavior be declared from layout XML. The attributes are
     * not read.
     */
    public ScrollAwareFloatingActionButtonBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Accepts only a purely vertical scroll here. When both axes are reported, the equality
        // fails and the superclass decides.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // A non-null tag turns off automatic hiding and showing for this button.
        if (child.getTag() == null) {

            // A positive dyConsumed means the content moved down.
            if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {

                // User scrolled down and the FAB is currently visible -> hide the FAB
                child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                    @Override
                    public void onHidden(FloatingActionButton fab) {
                        super.onShown(fab);

                        // INVISIBLE rather than GONE, since CoordinatorLayout does not deliver
                        // nested scroll events to GONE children, and the show branch would then
                        // never run.
                        fab.setVisibility(View.INVISIBLE);
                    }
                });
            } else if (dyConsumed < 0  && child.getVisibility() != View.VISIBLE) {

                // User scrolled up and the FAB is currently not visible -> show the FAB
                child.show();
            }
        }
    }
}
