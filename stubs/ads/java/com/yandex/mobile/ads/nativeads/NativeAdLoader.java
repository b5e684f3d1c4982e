/*
 * Stand-in for the Yandex Mobile Ads SDK class com.yandex.mobile.ads.nativeads.NativeAdLoader in
 * this build: the Yandex Mobile Ads SDK is not served here. Every load answers the no-fill error on the main looper.
 */
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;

/**
 * Loads native ads; none is ever found.
 */
public class NativeAdLoader {
    private final Context context;
    private final NativeAdLoaderConfiguration configuration;
    private OnLoadListener onLoadListener;

    public NativeAdLoader(Context context, NativeAdLoaderConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    /**
     * Answers the listener, on the main looper, that no ad was filled.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (onLoadListener != null) {
                    onLoadListener.onAdFailedToLoad(new AdRequestError(AdRequestError.NO_FILL, "No ads to show (stand-in SDK)"));
                }
            }
        });
    }

    /**
     * Load results.
     */
    public interface OnLoadListener {
        void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd);

        void onContentAdLoaded(NativeContentAd nativeContentAd);

        void onAdFailedToLoad(AdRequestError adRequestError);
    }
}
