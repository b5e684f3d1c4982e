/*
 * Stand-in for the Yandex Mobile Ads SDK type com.yandex.mobile.ads.AdEventListener in this build:
 * the Yandex Mobile Ads SDK is not served here. Only the callbacks that Ads.java overrides.
 */
package com.yandex.mobile.ads;

/**
 * Banner events.
 */
public interface AdEventListener {
    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError adRequestError);

    void onAdOpened();

    void onAdLeftApplication();

    void onAdClosed();
}
