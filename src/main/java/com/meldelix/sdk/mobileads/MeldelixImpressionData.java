/*
 * Holds the revenue and impression details of one ad impression and exposes them both as objects
 * and as JSON. The constructor wraps a non-null revenue in AdRevenueDetails and also keeps a
 * legacy JSONObject holding only the publisher_revenue key. create rebuilds an instance from such
 * JSON, with no impression details. toJSONObject nests the two detail objects under their own
 * keys, and toString returns that JSON as text.
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixImpressionData {

    public static final String PUBLISHER_REVENUE = "publisher_revenue";
    public static final String KEY_IMPRESSION_DETAILS = "impressionDetails";
    public static final String KEY_REVENUE_DETAILS = "revenueDetails";
    public static final String IMPRESSION_SOURCE_MELDELIX = "meldelix";

    private final JSONObject mImpressionData;
    private final AdRevenueDetails mAdRevenueDetails;
    private final AdImpressionDetails mAdImpressionDetails;

    private static final String LOG_TAG = MeldelixAdsImpressionTracker.class.getSimpleName();

    public MeldelixImpressionData(@Nullable Double publisherRevenue, @Nullable AdImpressionDetails adImpressionDetails) {
        mAdImpressionDetails = adImpressionDetails;
        // A null revenue leaves no revenue details, so getAdRevenueDetails then returns null.
        mAdRevenueDetails = (publisherRevenue != null) ? new AdRevenueDetails(publisherRevenue) : null;
        mImpressionData = new JSONObject();
        try {
            // With a null revenue, JSONObject.put removes the key instead of storing it, which
            // leaves the legacy JSON empty.
            mImpressionData.put(PUBLISHER_REVENUE, publisherRevenue);
        } catch (JSONException e) {
            AdLog.w(LOG_TAG,"Unable to put json field:" + PUBLISHER_REVENUE + e);
        }
    }

    /** The source has no place of its own here: {@link #getSource()} is the provider of the impression details, which the data lacks. */
    @Nullable
    public static MeldelixImpressionData create(@Nullable JSONObject data, String source) {
        if (data == null) {
            return null;
        }
        // isNull is true both for a missing key and for JSON null, so either gives a null revenue
        // instead of the NaN that optDouble would return.
        return new MeldelixImpressionData(data.isNull(PUBLISHER_REVENUE) ? null : data.optDouble(PUBLISHER_REVENUE), null);
    }

    @Deprecated
    @Nullable
    public String getSource() {
        return (mAdImpressionDetails != null) ? mAdImpressionDetails.getProviderId() : null;
    }

    @Deprecated
    public JSONObject getImpressionData() {
        return mImpressionData;
    }

    @Nullable
    public AdRevenueDetails getAdRevenueDetails() {
        return mAdRevenueDetails;
    }

    @Nullable
    public AdImpressionDetails getAdImpressionDetails() {
        return mAdImpressionDetails;
    }

    @NonNull
    @Override
    public String toString() {
        return String.valueOf(toJSONObject());
    }

    @NonNull
    public JSONObject toJSONObject() {
        JSONObject dataJson = new JSONObject();
        try {
            // A null detail object is left out, because put with a null value removes the key. If
            // put throws, the keys added so far are still returned after the warning.
            dataJson.put(KEY_IMPRESSION_DETAILS, mAdImpressionDetails);
            dataJson.put(KEY_REVENUE_DETAILS, mAdRevenueDetails);
        } catch (Exception exception) {
            String errorMessage = "Error creating JSON from MeldelixImpressionData: " + exception.getLocalizedMessage();
            Log.w(LOG_TAG, errorMessage);
        }
        return dataJson;
    }

}
