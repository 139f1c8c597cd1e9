/*
 * Static relay for tracking calls. setTrackCallback stores one process-wide callback, and each
 * makeTrackCall forwards all eight arguments to it unchanged. A call is dropped while no callback
 * is set, and a later setTrackCallback replaces the earlier callback.
 */
package com.mopub.mobileads;

public class MeldelixMopubTracker {
    static MeldelixMopubTrackDelegate mTrackCallback;

    public static void setTrackCallback(MeldelixMopubTrackDelegate callback) {
        mTrackCallback = callback;
    }

    public static void makeTrackCall(String url, String trackType, String customEventName, String
                                    adapterName, String adUnitId, String additionalData, String dspCreativeId,String
                                    networkErrorCode) {
        if (mTrackCallback != null) {
            mTrackCallback.makeTrackCall(
                    url, trackType, customEventName, adapterName, adUnitId,
                            additionalData, dspCreativeId, networkErrorCode);
        }
    }
}
