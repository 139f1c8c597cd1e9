/*
 * Parses a selectAds response into a map from ad slot name to AdSlotResult, tagging each result
 * with the request id. Slot entries under "adSlots" are read first, then "errors" entries are
 * merged in, so a slot with both ends up as a single result carrying both. An entry that fails to
 * parse is logged and skipped without stopping the others. Data that is not a JSON object gives an
 * empty map.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.util.Log;

import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class that encompasses the state of an AdEngine selectAds() API call.
 */
public class SelectAdsResult extends AdEngineResult {

    static final String LOG_TAG = SelectAdsResult.class.getSimpleName();

    private final String mRequestId;
    /**
     * Never null: both constructors fill it from readAds, which returns an empty map when nothing
     * is usable.
     */
    private final Map<String, AdSlotResult> mAds;

    public SelectAdsResult(JSONObject data, String requestId) {
        this(data, null, null, requestId);
    }

    public SelectAdsResult(String errorCode, String errorMessage, String requestId) {
        this(null, errorCode, errorMessage, requestId);
    }

    public SelectAdsResult(SimpleHttpResponse httpResponse, String requestId) {
        super(httpResponse);
        mRequestId = requestId;
        // Runs after super(httpResponse), so getData() already holds the parsed body.
        mAds = readAds(getData(), mRequestId);
    }

    protected SelectAdsResult(Object data, String errorCode, String errorMessage, String requestId) {
        super(data, errorCode, errorMessage);
        mRequestId = requestId;
        // A null from the error constructor passes the cast and yields an empty map. The
        // two-argument call resolves to the Object overload of readAds.
        mAds = readAds((JSONObject) data, mRequestId);
    }

    public Map<String, AdSlotResult> getAds() {
        return mAds;
    }

    public String getRequestId() {
        return mRequestId;
    }

    /**
     * Both passes write into the same map, with errors read after slots, which lets readErrors
     * amend results already built.
     */
    public static HashMap<String, AdSlotResult> readAds(Object object, String requestId) {
        HashMap<String, AdSlotResult> ads = new HashMap<String, AdSlotResult>();
        if (object instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject)object;
            readAds(jsonObj, requestId, ads);
            readErrors(jsonObj, requestId, ads);
        }

        return ads;
    }

    protected static void readAds(JSONObject jsonObj, String requestId, Map<String, AdSlotResult> ads) {
        
        JSONArray slots = jsonObj.optJSONArray(SelectAdsResultKey.AdSlots);
        if (slots == null) {
            return;
        }

        for (int slotIndex = 0; slotIndex < slots.length(); slotIndex++) {
            try {
                JSONObject slotObj = slots.getJSONObject(slotIndex);
                AdSlotResult result = new AdSlotResult();
                // ad and lastAd stay unset when the slot has no line items. Otherwise they are the
                // first and last of the list: with three items they are ads[0] and ads[2], and
                // with one item both are the same.
                result.ads = LineItem.getAdsWithRequestId(slotObj, requestId);
                if (!result.ads.isEmpty()) {
                    result.ad = result.ads.get(0);
                    result.lastAd = result.ads.get(result.ads.size() - 1);
                }
                // A missing "name" throws JSONException here, so the whole slot is skipped even
                // though its line items were already parsed.
                result.adSlotName = slotObj.getString(SelectAdsResultKey.AdSlotName);
                result.requestId = requestId;
                // Missing retry fields default to false or zero. The exponent is read as a double
                // and narrowed to float.
                result.shouldRetryLoad = slotObj.optBoolean(SelectAdsResultKey.ShouldRetryLoad, false);
                result.loadTimeoutSeconds = slotObj.optLong(SelectAdsResultKey.LoadTimeoutSeconds, 0);
                result.loadRetryDurationSeconds = slotObj.optLong(SelectAdsResultKey.LoadRetryDurationSeconds, 0);
                result.loadRetryBackoffExponent = (float)slotObj.optDouble(SelectAdsResultKey.LoadRetryBackoffExponent, 0);
                // A later slot entry with the same name replaces the earlier one.
                ads.put(result.adSlotName, result);
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "Exception parsing AdSlotResults for request " + requestId, ex);
            }
        }
    }

    protected static void readErrors(JSONObject jsonObj, String requestId, Map<String, AdSlotResult> ads) {
        JSONArray errors = jsonObj.optJSONArray(SelectAdsResultKey.Errors);
        if (errors == null) {
            return;
        }
        for (int errIndex = 0; errIndex < errors.length(); errIndex++) {
            try {
                JSONObject errObj = errors.getJSONObject(errIndex);
                String slotName = errObj.getString(SelectAdsResultKey.ErrorAdSlotName);
                AdSlotResult result;
                // Reusing the result built from adSlots keeps its line items and retry settings.
                // Only the request id, name and error fields are overwritten.
                if (ads.containsKey(slotName)) {
                    result = ads.get(slotName);
                } else {
                    result = new AdSlotResult();
                }

                result.requestId = requestId;
                result.adSlotName = slotName;
                // optString gives an empty string for an absent key, so an errored slot never has
                // null in these two fields.
                result.errorMessage = errObj.optString(SelectAdsResultKey.ErrorDescription);
                result.serverUnfulfilledBitmask = errObj.optString(SelectAdsResultKey.UnfulfilledCause);
                ads.put(slotName, result);
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "Exception parsing AdSlotResult errors for request " + requestId, ex);
            }
        }
    }

    interface SelectAdsResultKey {

        public static final String AdSlots = "adSlots";
        public static final String AdSlotName = "name";
        public static final String ShouldRetryLoad = "shouldRetryLoad";
        public static final String LoadTimeoutSeconds = "loadTimeoutSeconds";
        public static final String LoadRetryDurationSeconds = "loadRetryDurationSeconds";
        public static final String LoadRetryBackoffExponent = "loadRetryBackoffExponent";

        public static final String Errors = "errors";
        public static final String ErrorAdSlotName = "adSlotName";
        public static final String ErrorDescription = "description";
        public static final String UnfulfilledCause = "unfulfilledCause";
        public static final String ErrorBackoffSeconds = "backoffSeconds";
    }
}
