/*
 * Carries an Amazon app id and an optional JSON array of prebid slot data as mutable fields with
 * plain getters and setters.
 */
package com.meldelix.sdk.mobileads.config;

import org.json.JSONArray;

public class AmazonPrebidContext {

    private String mAmazonAppId;
    private JSONArray mPrebidSlotData;

    public AmazonPrebidContext(String amazonAppId) {
        this.mAmazonAppId = amazonAppId;
    }

    /**
     * Unlike the one-argument constructor, which leaves the slot data null until setPrebidSlotData
     * is called, this one fills both fields at once.
     */
    @Deprecated
    /**
     * Use {@link #AmazonPrebidContext(String)} instead
     */
    public AmazonPrebidContext(String amazonAppId, JSONArray prebidSlotData) {
        this.mAmazonAppId = amazonAppId;
        this.mPrebidSlotData = prebidSlotData;
    }

    public String getAmazonAppId() {
        return mAmazonAppId;
    }

    public void setAmazonAppId(final String amazonAppId) {
        this.mAmazonAppId = amazonAppId;
    }

    public JSONArray getPrebidSlotData() {
        return mPrebidSlotData;
    }

    public void setPrebidSlotData(final JSONArray prebidSlotData) {
        this.mPrebidSlotData = prebidSlotData;
    }
}
