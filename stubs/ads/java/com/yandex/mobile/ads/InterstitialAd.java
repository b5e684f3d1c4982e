/*
 * Stand-in for the Yandex Mobile Ads SDK class com.yandex.mobile.ads.InterstitialAd in this build:
 * the Yandex Mobile Ads SDK is not served here. Never loaded; every load answers the no-fill error on the main looper.
 */
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Full-screen ad that never loads, so show has nothing to show.
 */
public class InterstitialAd {
    private final Context context;
    private String blockId;
    private InterstitialEventListener interstitialEventListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setInterstitialEventListener(InterstitialEventListener interstitialEventListener) {
        this.interstitialEventListener = interstitialEventListener;
    }

    /**
     * Answers the listener, on the main looper, that no ad was filled.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (interstitialEventListener != null) {
                    interstitialEventListener.onInterstitialFailedToLoad(new AdRequestError(AdRequestError.NO_FILL, "No ads to show (stand-in SDK)"));
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
