/*
 * Holds app-wide constants: a shared zero-length byte array and, in a fixed order, the drawable
 * ids of nine category icons.
 */
package com.telderel.global;

import com.telderel.R;

public class CategoryIcons {
    public static final byte[] emptyBytes = new byte[0];

    public static final int[] categoryIconIds = new int[] {
            R.drawable.ic_category_books,
            R.drawable.ic_category_music,
            R.drawable.ic_category_movie,
            R.drawable.ic_category_sports,
            R.drawable.ic_category_friendship,
            R.drawable.ic_category_business,
            R.drawable.ic_category_drink,
            R.drawable.ic_category_beauty,
            R.drawable.ic_category_shopping,
    };
}
