/*
 * Stand-in for the Appodeal SDK class com.appodeal.ads.BannerView in this build: the Appodeal SDK is not served here.
 * An empty view.
 */
package com.appodeal.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Banner container that stays empty.
 */
public class BannerView extends FrameLayout {
    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
