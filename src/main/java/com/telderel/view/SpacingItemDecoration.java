package com.telderel.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Custom spacing for Recycler Views.
 * Applies the same spacing on every side of each item.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    // Spacing to apply
    private int spacing;

    public SpacingItemDecoration(Context context, int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Every side gets the full spacing, so neighbours end up twice as far apart. For example,
        // spacing 8 gives 8 at the outer edges and 16 between items.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
