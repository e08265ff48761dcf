// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not usable
// from the registry here. This stand-in loads no ad: every load reports a "No fill" failure on the
// main looper, as the SDK reports a failed load, so the app's fallbacks run.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AdChoicesView extends FrameLayout {

    public AdChoicesView(Context context) {
        super(context);
    }

    public AdChoicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
