// Stand-in for Android-Bootstrap's button (com.beardedhen.androidbootstrap.BootstrapButton), which
// is not available here: a plain Button.
package com.beardedhen.androidbootstrap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Bootstrap attributes set in XML, such as the brand, are ignored here.
 */
public class BootstrapButton extends Button {
    public BootstrapButton(Context context) {
        super(context);
    }

    public BootstrapButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BootstrapButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
