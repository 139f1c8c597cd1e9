/*
 * Wraps an optional ad revenue amount together with a currency code and turns it into JSON. A
 * revenue of null leaves both fields null; otherwise the currency is fixed to USD.
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import org.json.JSONObject;

public class AdRevenueDetails {
    public static final String LOG_TAG = AdRevenueDetails.class.getSimpleName();

    public static final String DEFAULT_CURRENCY_TYPE = "USD";

    public static final String KEY_REVENUE = "revenue";
    public static final String KEY_CURRENCY_TYPE = "currencyType";

    private Double mRevenue;
    private String mCurrencyType;

    /**
     * Returning early when revenue is null also leaves mCurrencyType null, so a currency only
     * exists when a revenue does.
     */
    public AdRevenueDetails(Double revenue) {
        if (revenue == null) {
            return;
        }

        mRevenue = revenue;

        mCurrencyType = DEFAULT_CURRENCY_TYPE;
    }

    public String toString() {
        return String.valueOf(toJSONObject());
    }

    public JSONObject toJSONObject() {
        JSONObject response = new JSONObject();

        // Android's JSONObject.put removes the key when the value is null, so null revenue gives
        // "{}", and 0.5 gives {"revenue":0.5,"currencyType":"USD"}.
        try {
            response.put(KEY_REVENUE, mRevenue);
            response.put(KEY_CURRENCY_TYPE, mCurrencyType);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Error creating JSON from AdRevenueDetails: " + e.getLocalizedMessage());
        }

        return response;
    }

    public Double getRevenue() {
        return mRevenue;
    }

    public String getCurrencyType() {
        return mCurrencyType;
    }

}
