package com.meldelix.sdk.mobileads;

/**
 * Forwards the SDK's track calls to the app's analytics.
 */
public interface AdsTrackDelegate {

    void makeTrackCall(String counter, String kingdom, String phylum, String clazz, String family,
                       String genus, String value, String milestone);
}
