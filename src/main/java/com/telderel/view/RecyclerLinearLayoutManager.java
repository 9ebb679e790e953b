package com.telderel.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;

/**
 * The {@link RecyclerLinearLayoutManager} layout manager does a
 * series of layout passes in onMeasure() to determine your size.
 *
 * This LayoutManager CANNOT be used as the layout manager for
 * RecyclerViews that are dependent on the size of their parents
 * via fill_parent or another attribute.
 */
public class RecyclerLinearLayoutManager extends LinearLayoutManager {
    /**
     * Shared by every instance. Once a reflection step fails, it stays off for the rest of the
     * process.
     */
    private static boolean reflectionEnabled = true;
    /**
     * Looked up on first use, then cached for all instances.
     */
    private static Field layoutParamsFlagField = null;
    /**
     * Holds the last measured (width, height) across passes. If a child cannot be measured, these
     * values are used again for it.
     */
    private final int[] childSize = new int[2];
    private final Rect decorInsets = new Rect();
    private final RecyclerView recyclerView;
    /**
     * Main-axis size assumed for items before any child has been measured.
     */
    private int defaultSize = 100;
    /**
     * The constructors without a RecyclerView keep OVER_SCROLL_ALWAYS, so the overscroll
     * adjustment at the end of onMeasure never runs for them.
     */
    private int overScrollMode = View.OVER_SCROLL_ALWAYS;
    private boolean skipChildMeasure;

    public RecyclerLinearLayoutManager(Context context) {
        super(context);
        recyclerView = null;
    }

    public RecyclerLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        recyclerView = null;
    }

    /**
     * Only the RecyclerView constructors let onMeasure change that view's overscroll mode.
     */
    public RecyclerLinearLayoutManager(RecyclerView recyclerView) {
        super(recyclerView.getContext());
        this.recyclerView = recyclerView;
        overScrollMode = ViewCompat.getOverScrollMode(recyclerView);
    }

    public RecyclerLinearLayoutManager(RecyclerView recyclerView, int orientation, boolean reverseLayout) {
        super(recyclerView.getContext(), orientation, reverseLayout);
        this.recyclerView = recyclerView;
        overScrollMode = ViewCompat.getOverScrollMode(recyclerView);
    }

    /**
     * Convenience method to create a measureSpec that is meant to be 0.
     *
     * @return View.MeasureSpec with mode UNSPECIFIED mode and 0 for size.
     */
    public static int makeUnspecifiedSpec() {
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    /**
     * Sums item sizes along the scroll axis, one item at a time, until the bound is met. The cross
     * axis comes from the first item only.
     */
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {

        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        final boolean hasWidthMode = widthMode != View.MeasureSpec.UNSPECIFIED;
        final boolean hasHeightMode = heightMode != View.MeasureSpec.UNSPECIFIED;
        final boolean exactWidth = widthMode == View.MeasureSpec.EXACTLY;
        final boolean exactHeight = heightMode == View.MeasureSpec.EXACTLY;
        final int unspecified = makeUnspecifiedSpec();

        if (exactWidth && exactHeight) {
            // Nothing to do, we are exacts.
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        final boolean isVertical = getOrientation() == VERTICAL;
        // Seeds childSize only while it is (0, 0), which is the first pass or the pass after an
        // orientation change. For example, vertical with widthSize 480 gives (480, 100).
        applyDefaultSize(widthSize, heightSize, isVertical);

        int width = 0;
        int height = 0;

        recycler.clear(); // Clear the recycler, stored views may be needed.
        // The loop runs over the adapter count. Positions at or past the state's count are not
        // measured.
        final int stateItemCount = state.getItemCount();
        final int adapterItemCount = getItemCount();
        for (int i = 0; i < adapterItemCount; i++) {
            if (isVertical) {
                if (!skipChildMeasure) {
                    if (i < stateItemCount) {
                        // If the view for this position cannot be obtained, childSize keeps the
                        // previous item's size and that size is added again.
                        measureChild(recycler, i, widthSize, unspecified, childSize);
                    } else {
                        fillPlaceholder(i);
                    }
                }

                height += childSize[1]; // Add our height

                if (i == 0) {
                    // Use the width of the first child.
                    width = childSize[0];
                }

                // Stop once the bound is filled. With a bound of 300 and items 100 high, the loop
                // ends after the third item at height 300.
                if (hasHeightMode && height >= heightSize) {
                    break;
                }
            } else {
                if (!skipChildMeasure) {
                    if (i < stateItemCount) {
                        measureChild(recycler, i, unspecified, heightSize, childSize);
                    } else {
                        fillPlaceholder(i);
                    }
                }

                width += childSize[0]; // Add our width

                if (i == 0) {
                    // Use the height of the first child.
                    height = childSize[1];
                }

                if (hasWidthMode && width >= widthSize) {
                    break;
                }
            }
        }

        final int paddedWidth;
        if (exactWidth) {
            // If we're exact by whatever we were given, just use that size instead of our calculations.
            paddedWidth = widthSize;
        } else {
            // For example, content 250 with padding 16 + 16 gives 282. Content 400 gives 432,
            // which is cut to 300 below when the bound is 300.
            paddedWidth = width + getPaddingLeft() + getPaddingRight();
        }

        final int finalWidth;
        // With a bounded mode the result never exceeds the given size. UNSPECIFIED keeps the full
        // sum.
        if (hasWidthMode) {
            finalWidth = Math.min(paddedWidth, widthSize);
        } else {
            finalWidth = paddedWidth;
        }

        final int paddedHeight;
        if (exactHeight) {
            // If we're exact by whatever we were given, just use that size instead of our calculations.
            paddedHeight = heightSize;
        } else {
            paddedHeight = height + getPaddingTop() + getPaddingBottom();
        }

        final int finalHeight;
        if (hasHeightMode) {
            finalHeight = Math.min(paddedHeight, heightSize);
        } else {
            finalHeight = paddedHeight;
        }

        setMeasuredDimension(finalWidth, finalHeight); // Got our width!

        // The call below does not update overScrollMode, so this check repeats on every measure.
        if (recyclerView != null && overScrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            // If we're supposed to be intelligent, check to make sure we are big enough.
            boolean bigEnough = true;
            // Reaching the bound means the content fills the view and can scroll. Unbounded or
            // smaller content turns overscroll off.
            if (isVertical) {
                if (!hasHeightMode || finalHeight < heightSize) {
                    bigEnough = false;
                }
            } else if (!hasWidthMode || finalWidth < widthSize) {
                bigEnough = false;
            }

            ViewCompat.setOverScrollMode(recyclerView, bigEnough ?
                    View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
        }
    }

    /**
     * Called for a position that the state does not know yet. onMeasure assumes
     * each item in the adapter is the same size until it knows otherwise.
     *
     * @param position Position that we do not have measurements for.
     */
    private void fillPlaceholder(int position) {

    }

    private void applyDefaultSize(int width, int height, boolean vertical) {
        if (childSize[0] == 0 && childSize[1] == 0) {
            if (vertical) {
                childSize[0] = width;
                childSize[1] = defaultSize;
            } else {
                childSize[0] = defaultSize;
                childSize[1] = height;
            }
        }
    }

    @Override
    public void setOrientation(int orientation) {
        // childSize is still null if a superclass constructor calls this, because field
        // initializers run only after super() returns.
        if (childSize != null && getOrientation() != orientation) {
            // clear sizes, because orientation changed.
            // Give our predictors a new seed.
            childSize[0] = 0;
            // Zeroing both entries makes applyDefaultSize seed again with the new axes.
            childSize[1] = 0;
        }
        super.setOrientation(orientation);
    }

    /**
     * Measures the given child.
     *
     * @param recycler The recycler.
     * @param position The position to measure
     * @param widthMeasureSpec The optional width MeasureSpec. If this is UNSPECIFIED
     *                         measureSpecs will be calculated.
     * @param heightMeasureSpec The optional height MeasureSpec. If this is UNSPECIFIED
     *                          measureSpecs will be calculated.
     * @param out A two-element array. The first element will be the measured width, the second
     *            element will be measured height.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthMeasureSpec,
                              int heightMeasureSpec, int[] out) {
        View child;
        try {
            child = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            // We ignore this, it's very possible the position is outdated.
            return;
        }

        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();

        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();

        final int hMargin = p.leftMargin + p.rightMargin;
        final int vMargin = p.topMargin + p.bottomMargin;

        // Force-update invalid state of list items to retrieve an accurate measured height
        forceLayoutFlag(p);

        // Calculate item decorations
        calculateItemDecorationsForChild(child, decorInsets);

        // Retrieve item decorations sizes
        int hDecorationsWidth = getRightDecorationWidth(child) + getLeftDecorationWidth(child);
        int vDecorationsHeight = getTopDecorationHeight(child) + getBottomDecorationHeight(child);

        // Passing the scroll flags lets wrap_content children along the scrolling axis measure
        // without being limited by the parent size.
        int childWidthSpec = getChildMeasureSpec(
                widthMeasureSpec, hPadding + hMargin + hDecorationsWidth, p.width, canScrollHorizontally());
        int childHeightSpec = getChildMeasureSpec(
                heightMeasureSpec, vPadding + vMargin + vDecorationsHeight, p.height, canScrollVertically());

        child.measure(childWidthSpec, childHeightSpec);

        // Calculate width/height of the child plus its decorations
        out[0] = getDecoratedMeasuredWidth(child) + p.leftMargin + p.rightMargin;
        out[1] = getDecoratedMeasuredHeight(child) + p.bottomMargin + p.topMargin;

        // Update layout params flag to not invalidate our measured width/height
        forceLayoutFlag(p);

        // Returns the measured view to the pool so the real layout pass can reuse it.
        recycler.recycleView(child);
    }

    /**
     * Sets the declared field "mInsetsDirty" of RecyclerView.LayoutParams to true through reflection. If the
     * lookup or the access fails, reflection is disabled for all instances and this does nothing
     * afterwards.
     */
    private static void forceLayoutFlag(RecyclerView.LayoutParams params) {
        if (reflectionEnabled) {
            try {
                if (layoutParamsFlagField == null) {
                    layoutParamsFlagField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
                    layoutParamsFlagField.setAccessible(true);
                }
                layoutParamsFlagField.set(params, true);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                disableReflection();
            }
        }
    }

    private static void disableReflection() {
        reflectionEnabled = false;
    }
}
