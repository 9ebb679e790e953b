// Stand-in for emojicon's edit text (com.rockerhieu.emojicon.EmojiconEditText), which is not
// available here: a plain EditText; emoji are shown with the system font.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Emojicon attributes in the layout, such as emojiconSize, are ignored here.
 */
public class EmojiconEditText extends EditText {
    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
