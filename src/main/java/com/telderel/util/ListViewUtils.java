/*
 * Estimates the height that a ListView's first items would take by asking the adapter for each
 * item's view and measuring it against the list's current width.
 */
package com.telderel.util;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtils {
    public static int getItemHeightOfListView(ListView listView, int numberOfItems) {
        // Sum the measured heights of the first items, constrained to the list's width
        int totalHeight = 0;
        // A null list skips all measuring and yields 0.
        if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            listView.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED));
            // getWidth is the laid-out width, not the value from the measure call above. Before
            // layout it is 0, so each item is then measured with an AT_MOST limit of 0.
            float width = listView.getWidth();
            // Positions 0 to numberOfItems-1 are requested, so numberOfItems is expected to be
            // within the adapter's count. Each getView gets no convertView, so the views are built
            // fresh.
            for (int i = 0; i < numberOfItems; i++) {
                View listItem = adapter.getView(i, null, listView);
                listItem.measure(View.MeasureSpec.makeMeasureSpec((int) width, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalHeight += listItem.getMeasuredHeight();
            }
        }
        return totalHeight;
    }

}
