package com.meldelix.sdk.mobileads;

import org.json.JSONObject;

/**
 * Impression track call back delegate
 */

interface MoPubImpressionTrackDelegate {
    /**
     * Receives the raw impression JSON from the reflective tracker proxy built in
     * MoPubSdkWrapper.createImpressionTracker.
     */
    void didTrackMoPubImpression(JSONObject data);
}
