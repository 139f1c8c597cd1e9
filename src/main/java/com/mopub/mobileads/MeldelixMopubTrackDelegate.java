/*
 * Callback contract through which tracking events, with URL, type, adapter and ad unit details,
 * reach a listener.
 */
package com.mopub.mobileads;

/**
 * Track call back delegate
 */

public interface MeldelixMopubTrackDelegate {
    void makeTrackCall(String url, String trackType, String customEventName, String adapterName,
                              String adUnitId, String additionalData, String dspCreativeId, String networkErrorCode);
}
