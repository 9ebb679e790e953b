// Stand-in for emojicon's text view (com.rockerhieu.emojicon.EmojiconTextView), which is not
// available here: a plain TextView; emoji are shown with the system font.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Emojicon attributes in the layout, such as emojiconSize, are ignored here.
 */
public class EmojiconTextView extends TextView {
    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
