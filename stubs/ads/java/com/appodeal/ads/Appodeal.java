/*
 * Stand-in for the Appodeal SDK class com.appodeal.ads.Appodeal in this build: the Appodeal SDK is not served here.
 * Only the members Ads.java and RecipeFragment call. Nothing is loaded or shown: caching answers
 * the failed-to-load callbacks on the main looper, and there are never native ads.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Static entry point of the ad network; ad types are bit flags that may be or-ed together.
 */
public class Appodeal {
    public static final int INTERSTITIAL = 1;
    public static final int BANNER = 2;
    public static final int BANNER_VIEW = 4;
    public static final int REWARDED_VIDEO = 8;
    public static final int NATIVE = 16;

    private static InterstitialCallbacks interstitialCallbacks;
    private static NativeCallbacks nativeCallbacks;
    private static Native.NativeAdType nativeAdType = Native.NativeAdType.Auto;
    private static boolean testing = false;

    private Appodeal() {
    }

    /**
     * Interstitials are cached at once, so their callbacks hear that nothing loaded.
     */
    public static void initialize(Activity activity, String appKey, int adTypes) {
        if ((adTypes & INTERSTITIAL) == INTERSTITIAL) answerNotLoaded(INTERSTITIAL);
    }

    public static void setTesting(boolean testing) {
        Appodeal.testing = testing;
    }

    public static void disableLocationPermissionCheck() {
    }

    public static void onResume(Activity activity, int adTypes) {
    }

    public static BannerView getBannerView(Context context) {
        return new BannerView(context);
    }

    public static void set728x90Banners(boolean enabled) {
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setNativeCallbacks(NativeCallbacks callbacks) {
        nativeCallbacks = callbacks;
    }

    public static void setNativeAdType(Native.NativeAdType type) {
        nativeAdType = type;
    }

    public static void setAutoCacheNativeIcons(boolean enabled) {
    }

    public static void setAutoCacheNativeMedia(boolean enabled) {
    }

    /**
     * Answers the failed-to-load callbacks of the given types on the main looper.
     */
    public static void cache(Activity activity, int adTypes) {
        answerNotLoaded(adTypes);
    }

    /**
     * Shows nothing.
     * @return false: there is no ad to show
     */
    public static boolean show(Activity activity, int adTypes) {
        // Always false here; Appodeal's show returns true when a loaded ad is shown.
        return false;
    }

    /**
     * @return an empty list: no native ad is ever loaded
     */
    public static List<NativeAd> getNativeAds(int count) {
        // Always empty here, unlike Appodeal, which returns the native ads it has loaded.
        return new ArrayList<>();
    }

    /**
     * The callbacks are read when the post runs, so ones set right after the call hear it too.
     */
    private static void answerNotLoaded(final int adTypes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((adTypes & INTERSTITIAL) == INTERSTITIAL && interstitialCallbacks != null) {
                    interstitialCallbacks.onInterstitialFailedToLoad();
                }
                if ((adTypes & NATIVE) == NATIVE && nativeCallbacks != null) {
                    nativeCallbacks.onNativeFailedToLoad();
                }
            }
        });
    }
}
