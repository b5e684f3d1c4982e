/*
 * Stand-in for the Yandex Mobile Ads SDK type com.yandex.mobile.ads.nativeads.NativeContentAd in
 * this build: the Yandex Mobile Ads SDK is not served here. No instance is ever made, since no load succeeds.
 */
package com.yandex.mobile.ads.nativeads;

/**
 * A native content ad.
 */
public interface NativeContentAd extends NativeGenericAd {
}
