/*
 * Stand-in for the Yandex Mobile Ads SDK class com.yandex.mobile.ads.AdSize in this build:
 * the Yandex Mobile Ads SDK is not served here. Only the two banner sizes Ads.java picks.
 */
package com.yandex.mobile.ads;

/**
 * Banner size in dp.
 */
public class AdSize {
    public static final AdSize BANNER_320x50 = new AdSize(320, 50);
    public static final AdSize BANNER_728x90 = new AdSize(728, 90);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
