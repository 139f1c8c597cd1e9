package com.meldelix.sdk.mobileads.adquality;

/**
 * Why the ad quality SDK was not initialized; causeString is sent in the aqInitialized event.
 */
public enum AdQualityInitErrorCode {
    DisabledByNetworkInitEos("DISABLED_BY_NETWORK_INIT_EOS"),
    ReflectionError("REFLECTION_ERROR");

    public final String causeString;

    AdQualityInitErrorCode(String causeString) {
        this.causeString = causeString;
    }
}
