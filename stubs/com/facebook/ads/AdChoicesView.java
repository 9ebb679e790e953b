// Stand-in for Audience Network's ad-choices badge (com.facebook.ads.AdChoicesView), which is not
// available here: a small text label.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdChoicesView extends TextView {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        // Plain label; the SDK's badge is tappable.
        setText("AdChoices");
        setTextSize(10);
        setTextColor(Color.GRAY);
    }
}
