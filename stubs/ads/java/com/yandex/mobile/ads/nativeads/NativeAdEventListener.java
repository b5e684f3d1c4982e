/*
 * Stand-in for the Yandex Mobile Ads SDK type com.yandex.mobile.ads.nativeads.NativeAdEventListener
 * in this build: the Yandex Mobile Ads SDK is not served here. Only the callbacks that RecipeFragment overrides.
 */
package com.yandex.mobile.ads.nativeads;

/**
 * Native ad events.
 */
public interface NativeAdEventListener {
    void onAdClosed();

    void onAdLeftApplication();

    void onAdOpened();
}
