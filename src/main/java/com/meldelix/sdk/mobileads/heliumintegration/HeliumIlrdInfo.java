/*
 * Holds one ILRD record for a placement, parsed from JSON once at construction and only read
 * afterwards. Each known key is copied into a field, with "" as the default for a missing string
 * and 0.0 for missing revenue. The placement name comes from the caller, not from the JSON. A null
 * JSON object is logged as an error, and every string field except the placement name stays null.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONObject;

public class HeliumIlrdInfo {

    private static final String LOG_TAG = HeliumIlrdInfo.class.getSimpleName();

    private static final String NETWORK_NAME = "network_name";
    private static final String NETWORK_TYPE = "network_type";
    private static final String PRECISION = "precision";
    private static final String LINE_ITEM_NAME = "line_item_name";
    private static final String LINE_ITEM_ID = "line_item_id";
    private static final String NETWORK_PLACEMENT_ID = "network_placement_id";
    private static final String AD_REVENUE = "ad_revenue";
    private static final String CURRENCY_TYPE = "currency_type";
    private static final String COUNTRY = "country";
    private static final String PLACEMENT_TYPE = "placement_type";
    private static final String EMPTY_STRING = "";

    private String mNetworkName;
    private String mNetworkType;
    private String mPrecision;
    private String mLineItemName;
    private String mLineItemId;
    private String mNetworkPlacementId;
    /**
     * A primitive, so missing revenue reads as 0.0 and callers cannot tell it apart from real zero
     * revenue.
     */
    private double mAdRevenue;
    private String mCurrencyType;
    private String mCountry;
    private String mPlacementType;
    private String mPlacementName;

    public HeliumIlrdInfo(String placementName, JSONObject ilrdJson) {
        mPlacementName = placementName;
        initialize(ilrdJson);
    }

    public String getNetworkName() {
        return mNetworkName;
    }

    public String getNetworkType() {
        return mNetworkType;
    }

    public String getPrecision() {
        return mPrecision;
    }

    public String getLineItemName() {
        return mLineItemName;
    }

    public String getLineItemId() {
        return mLineItemId;
    }

    public String getNetworkPlacementId() {
        return mNetworkPlacementId;
    }

    public double getAdRevenue() {
        return mAdRevenue;
    }

    public String getCurrencyType() {
        return mCurrencyType;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getPlacementType() {
        return mPlacementType;
    }

    public String getPlacementName() {
        return mPlacementName;
    }

    private void initialize(JSONObject ilrdJson) {
        // In this case the fields stay null rather than "", unlike the case of a JSON object that
        // simply lacks a key.
        if (ilrdJson == null) {
            AdLog.e(LOG_TAG, "null ilrd json");
            return;
        }

        AdLog.d(LOG_TAG, "ilrdJson: " + ilrdJson);

        // optString turns non-string values into text, so a numeric line_item_id of 42 becomes
        // "42".
        mNetworkName = ilrdJson.optString(NETWORK_NAME, EMPTY_STRING);
        mNetworkType = ilrdJson.optString(NETWORK_TYPE, EMPTY_STRING);
        mPrecision = ilrdJson.optString(PRECISION, EMPTY_STRING);
        mLineItemName = ilrdJson.optString(LINE_ITEM_NAME, EMPTY_STRING);
        mLineItemId = ilrdJson.optString(LINE_ITEM_ID, EMPTY_STRING);
        mNetworkPlacementId = ilrdJson.optString(NETWORK_PLACEMENT_ID, EMPTY_STRING);
        // optDouble also accepts numeric strings such as "0.01"; any other value gives 0.0.
        mAdRevenue = ilrdJson.optDouble(AD_REVENUE, 0.0);
        mCurrencyType = ilrdJson.optString(CURRENCY_TYPE, EMPTY_STRING);
        mCountry = ilrdJson.optString(COUNTRY, EMPTY_STRING);
        mPlacementType = ilrdJson.optString(PLACEMENT_TYPE, EMPTY_STRING);
    }
}
