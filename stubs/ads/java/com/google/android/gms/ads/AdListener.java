/*
 * Stand-in for the AdMob SDK class com.google.android.gms.ads.AdListener in this build: the AdMob
 * SDK is not served here. Only the callbacks that Ads.java overrides.
 */
package com.google.android.gms.ads;

/**
 * Ad events; every callback does nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdOpened() {}

    public void onAdLeftApplication() {}

    public void onAdClosed() {}
}
