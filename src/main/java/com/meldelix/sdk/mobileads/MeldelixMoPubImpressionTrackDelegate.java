/*
 * Contract for receiving each tracked impression as its JSON representation.
 */
package com.meldelix.sdk.mobileads;

import org.json.JSONObject;

public interface MeldelixMoPubImpressionTrackDelegate {
    void didTrackImpression(JSONObject impressionJSONObject);
}
