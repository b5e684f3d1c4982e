/*
 * Stand-in for the Yandex Mobile Ads SDK type com.yandex.mobile.ads.nativeads.NativeGenericAd in
 * this build: the Yandex Mobile Ads SDK is not served here. No instance is ever made, since no load succeeds.
 */
package com.yandex.mobile.ads.nativeads;

/**
 * A loaded native ad.
 */
public interface NativeGenericAd {
    void setAdEventListener(NativeAdEventListener listener);
}
