/*
 * Stand-in for the Yandex Mobile Ads SDK type com.yandex.mobile.ads.InterstitialEventListener in
 * this build: the Yandex Mobile Ads SDK is not served here. Only the callbacks that Ads.java overrides.
 */
package com.yandex.mobile.ads;

/**
 * Interstitial events.
 */
public interface InterstitialEventListener {
    void onInterstitialLoaded();

    void onInterstitialFailedToLoad(AdRequestError error);

    void onInterstitialShown();

    void onInterstitialDismissed();

    void onAdOpened();

    void onAdClosed();

    /**
     * Does nothing on every event; subclasses override the ones they need.
     */
    class SimpleInterstitialEventListener implements InterstitialEventListener {
        @Override
        public void onInterstitialLoaded() {}

        @Override
        public void onInterstitialFailedToLoad(AdRequestError error) {}

        @Override
        public void onInterstitialShown() {}

        @Override
        public void onInterstitialDismissed() {}

        @Override
        public void onAdOpened() {}

        @Override
        public void onAdClosed() {}
    }
}
