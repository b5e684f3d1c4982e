/*
 * Stand-in for the Yandex Mobile Ads SDK class com.yandex.mobile.ads.AdRequestError in this build:
 * the Yandex Mobile Ads SDK is not served here. The stand-ins only ever answer with the no-fill error.
 */
package com.yandex.mobile.ads;

/**
 * Why an ad request failed: a code and a description.
 */
public class AdRequestError {
    /** The request went through, but there was no ad to show. */
    public static final int NO_FILL = 4;

    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
