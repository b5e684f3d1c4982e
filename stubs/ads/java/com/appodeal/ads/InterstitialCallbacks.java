/*
 * Stand-in for the Appodeal SDK type com.appodeal.ads.InterstitialCallbacks in this build: the Appodeal SDK is not served here.
 * Only the callbacks that Ads.java overrides.
 */
package com.appodeal.ads;

/**
 * Interstitial events.
 */
public interface InterstitialCallbacks {
    void onInterstitialLoaded(boolean isPrecache);

    void onInterstitialFailedToLoad();

    void onInterstitialShown();

    void onInterstitialClicked();

    void onInterstitialClosed();
}
