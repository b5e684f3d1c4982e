/*
 * Stand-in for the Appodeal SDK class com.appodeal.ads.Native in this build: the Appodeal SDK is not served here.
 * Only the native ad type that Ads.java sets.
 */
package com.appodeal.ads;

/**
 * Native ad settings.
 */
public class Native {
    private Native() {
    }

    /**
     * Which native ads to load: any, only with video, or only without.
     */
    public enum NativeAdType {
        Auto, Video, NoVideo
    }
}
