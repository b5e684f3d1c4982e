/*
 * Stand-in for the AdMob SDK class com.google.android.gms.ads.AdRequest in this build: the AdMob
 * SDK is not served here. It only carries the test device ids; nothing is ever requested.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad request built with AdRequest.Builder.
 */
public class AdRequest {
    /** The request went through, but there was no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> testDevices;

    private AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new ArrayList<>(testDevices));
        }
    }
}
