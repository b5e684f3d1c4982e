/*
 * Stand-in for the Appodeal SDK class com.appodeal.ads.NativeMediaView in this build: the Appodeal SDK is not served here.
 * An empty view (the recipe layout declares it).
 */
package com.appodeal.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Media (video) area of a native ad; stays empty.
 */
public class NativeMediaView extends FrameLayout {
    public NativeMediaView(Context context) {
        super(context);
    }

    public NativeMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
