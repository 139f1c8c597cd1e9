/*
 * Stand-in for com.chartboost.heliumsdk.HeliumImpressionData of Chartboost Mediation (Helium): the placement of an
 * impression and its impression-level revenue data as JSON ("network_name", "precision", "line_item_id",
 * "ad_revenue", "currency_type", "country", "placement_type", ...).
 */
package com.chartboost.heliumsdk;

import org.json.JSONObject;

public class HeliumImpressionData {

    private final String mPlacementId;
    private final JSONObject mIlrdInfo;

    HeliumImpressionData(String placementId, JSONObject ilrdInfo) {
        mPlacementId = placementId;
        mIlrdInfo = ilrdInfo;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public JSONObject getIlrdInfo() {
        return mIlrdInfo;
    }
}
