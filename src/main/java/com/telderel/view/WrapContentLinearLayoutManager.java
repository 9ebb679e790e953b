/*
 * Lays out RecyclerView items in a linear list through LinearLayoutManager, but catches any
 * IndexOutOfBoundsException thrown while laying out children, prints it and returns instead of
 * crashing. Each layout pass first stores its recycler and state in fields, then delegates to the
 * superclass.
 */
package com.telderel.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * LinearLayoutManager that swallows the
 * java.lang.IndexOutOfBoundsException thrown while laying out
 * children when the adapter state is inconsistent.
 */

public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    /**
     * Written at the start of every onLayoutChildren call, before the superclass runs, so they
     * hold that pass's objects even if it throws.
     */
    private RecyclerView.Recycler recycler;
    private RecyclerView.State state;

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Lay out children, ignoring IndexOutOfBoundsException instead of crashing
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            this.recycler = recycler;
            this.state = state;
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The stack trace goes to standard error and the method returns normally, ending this
            // pass early.
            e.printStackTrace();
        }
    }
}
