// Stand-in for Android-Bootstrap's icon text (com.beardedhen.androidbootstrap.AwesomeTextView), which
// is not available here: a TextView. setFontAwesomeIcon shows a plain-text sign for the icons the
// app names and the icon's name (without "fa_") for any other.
package com.beardedhen.androidbootstrap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AwesomeTextView extends TextView {
    public AwesomeTextView(Context context) {
        super(context);
    }

    public AwesomeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AwesomeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Android-Bootstrap draws the icon as a Font Awesome glyph; here a null code gives empty text.
     */
    public void setFontAwesomeIcon(CharSequence iconCode) {
        String name = iconCode == null ? "" : iconCode.toString();
        String sign;
        if ("fa_google_plus_square".equals(name)) {
            sign = "G+";
        } else if ("fa_facebook_square".equals(name)) {
            sign = "f";
        } else if ("fa_twitter_square".equals(name)) {
            sign = "t";
        } else if ("fa_envelope_square".equals(name)) {
            sign = "\u2709";
        } else {
            sign = name.startsWith("fa_") ? name.substring(3) : name;
        }
        setText(sign);
    }
}
