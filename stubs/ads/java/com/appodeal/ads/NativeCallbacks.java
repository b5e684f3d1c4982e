/*
 * Stand-in for the Appodeal SDK type com.appodeal.ads.NativeCallbacks in this build: the Appodeal SDK is not served here.
 * Only the callbacks that Ads.java overrides.
 */
package com.appodeal.ads;

/**
 * Native ad events.
 */
public interface NativeCallbacks {
    void onNativeLoaded();

    void onNativeFailedToLoad();

    void onNativeShown(NativeAd nativeAd);

    void onNativeClicked(NativeAd nativeAd);
}
