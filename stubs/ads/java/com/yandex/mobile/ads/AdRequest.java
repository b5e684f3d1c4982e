/*
 * Stand-in for the Yandex Mobile Ads SDK class com.yandex.mobile.ads.AdRequest in this build:
 * the Yandex Mobile Ads SDK is not served here. An empty request; nothing is ever sent.
 */
package com.yandex.mobile.ads;

/**
 * An ad request built with AdRequest.Builder.
 */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
