/*
 * Stand-in for the AdMob SDK class com.google.android.gms.ads.AdSize in this build: the AdMob SDK
 * is not served here. Only the sizes Ads.java picks from its configuration.
 */
package com.google.android.gms.ads;

/**
 * Banner size in dp; -1 width and -2 height mean "full width, height by screen" (smart banner).
 */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
