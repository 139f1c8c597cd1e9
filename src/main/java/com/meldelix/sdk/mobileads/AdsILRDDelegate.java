package com.meldelix.sdk.mobileads;

/**
 * Receives the impression-level revenue data of the ads shown.
 */
public interface AdsILRDDelegate {

    /**
     * Called for the impressions of first-party ads.
     */
    void didTrackImpression(MeldelixImpressionData impressionData);

    /**
     * Called for every impression.
     */
    default void didTrackImpressionData(MeldelixImpressionData impressionData) {
    }
}
