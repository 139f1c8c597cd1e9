package com.meldelix.sdk.mobileads;

/**
 * The kind of creative adapter a mediation integration's {@link CreativeAdapterFactory} is asked for.
 */
public enum CreativeAdapterType {
    CreativeBannerAdapter,
    CreativeInterstitialAdapter,
    CreativeRewardedAdapter
}
