/*
 * Stand-in for the Yandex Mobile Ads SDK class
 * com.yandex.mobile.ads.nativeads.NativeAdLoaderConfiguration in this build: the Yandex Mobile Ads SDK is not served here.
 * It only keeps what Ads.java passes to its Builder.
 */
package com.yandex.mobile.ads.nativeads;

/**
 * Settings of a NativeAdLoader, made with NativeAdLoaderConfiguration.Builder.
 */
public class NativeAdLoaderConfiguration {
    private final String blockId;
    private final boolean shouldLoadImagesAutomatically;
    private final String[] imageSizes;

    private NativeAdLoaderConfiguration(Builder builder) {
        blockId = builder.blockId;
        shouldLoadImagesAutomatically = builder.shouldLoadImagesAutomatically;
        imageSizes = builder.imageSizes;
    }

    public static class Builder {
        private final String blockId;
        private final boolean shouldLoadImagesAutomatically;
        private String[] imageSizes = new String[0];

        public Builder(String blockId, boolean shouldLoadImagesAutomatically) {
            this.blockId = blockId;
            this.shouldLoadImagesAutomatically = shouldLoadImagesAutomatically;
        }

        public Builder setImageSizes(String... imageSizes) {
            this.imageSizes = imageSizes;
            return this;
        }

        public NativeAdLoaderConfiguration build() {
            return new NativeAdLoaderConfiguration(this);
        }
    }
}
