/*
 * Makes a RecyclerView lay out its items in a grid whose column count follows the view's measured
 * width. Each constructor reads the optional android:columnWidth attribute and installs a
 * one-column GridLayoutManager; onMeasure then recomputes the span count from that width on every
 * measure pass.
 */
package com.telderel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class AutofitRecyclerView extends RecyclerView {
  
    private GridLayoutManager gridLayoutManager;
    private int columnWidth = -1;
  
    public AutofitRecyclerView(Context context) {
        super(context);
        initAttributes(context, null);
    }
  
    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }
  
    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }
  
    private void initAttributes(Context context, AttributeSet attrs) {
    	
        if (attrs != null) {
        	
            int[] attrsArray = {
                android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            // -1 is kept when the attribute is absent, and is also the value when the view is
            // built in code, which leaves the grid at one column.
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }
  
        gridLayoutManager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(gridLayoutManager);
    }
  
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        
        if (columnWidth > 0) {
            // Integer division rounds down, and at least one column is kept; for example 1080 px
            // measured with a 300 px column gives 3 columns, and 250 px gives 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            gridLayoutManager.setSpanCount(spanCount);
        }
    }
}
