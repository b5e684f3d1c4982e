/*
 * Stand-in for the Appodeal SDK type com.appodeal.ads.NativeAd in this build: the Appodeal SDK is not served here.
 * No instance is ever made, since Appodeal.getNativeAds is always empty.
 */
package com.appodeal.ads;

import android.view.View;

/**
 * A loaded native ad.
 */
public interface NativeAd {
    String getTitle();

    boolean containsVideo();

    void setNativeMediaView(NativeMediaView nativeMediaView);

    void registerViewForInteraction(View view);
}
