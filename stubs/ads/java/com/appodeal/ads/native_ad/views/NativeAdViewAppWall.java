/*
 * Stand-in for the Appodeal SDK class com.appodeal.ads.native_ad.views.NativeAdViewAppWall in this
 * build: the Appodeal SDK is not served here. An empty view (the recipe layout declares it), which binds nothing.
 */
package com.appodeal.ads.native_ad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.appodeal.ads.NativeAd;

/**
 * App-wall style template view for a native ad; stays empty.
 */
public class NativeAdViewAppWall extends FrameLayout {
    private NativeAd nativeAd;

    public NativeAdViewAppWall(Context context) {
        super(context);
    }

    public NativeAdViewAppWall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        // Only stored; Appodeal's view renders it.
        this.nativeAd = nativeAd;
    }
}
