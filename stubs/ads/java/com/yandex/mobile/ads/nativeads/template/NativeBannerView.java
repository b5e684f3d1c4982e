/*
 * Stand-in for the Yandex Mobile Ads SDK class
 * com.yandex.mobile.ads.nativeads.template.NativeBannerView in this build: the Yandex Mobile Ads SDK is not served here.
 * An empty view (the recipe layout declares it), which binds nothing.
 */
package com.yandex.mobile.ads.nativeads.template;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.nativeads.NativeGenericAd;

/**
 * Template view for a native ad; stays empty.
 */
public class NativeBannerView extends FrameLayout {
    private NativeGenericAd ad;

    public NativeBannerView(Context context) {
        super(context);
    }

    public NativeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAd(NativeGenericAd ad) {
        this.ad = ad;
    }
}
