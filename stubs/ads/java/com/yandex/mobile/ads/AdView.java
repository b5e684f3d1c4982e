/*
 * Stand-in for the Yandex Mobile Ads SDK class com.yandex.mobile.ads.AdView in this build:
 * the Yandex Mobile Ads SDK is not served here. An empty view; every load answers the no-fill error on the main looper.
 */
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Banner view that never shows an ad.
 */
public class AdView extends FrameLayout {
    private AdSize adSize;
    private String blockId;
    private AdEventListener adEventListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setAdEventListener(AdEventListener adEventListener) {
        this.adEventListener = adEventListener;
    }

    /**
     * Answers the listener, on the main looper, that no ad was filled.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adEventListener != null) {
                    adEventListener.onAdFailedToLoad(new AdRequestError(AdRequestError.NO_FILL, "No ads to show (stand-in SDK)"));
                }
            }
        });
    }
}
