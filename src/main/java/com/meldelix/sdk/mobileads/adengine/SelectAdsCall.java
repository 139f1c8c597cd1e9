/*
 * Builds a "selectAds" engine call for a list of ad slot names. The request context gets a request
 * id, a map of pending reward credits for the requested slots, and, in standalone mode, the
 * installed-games list. The parameters get the slot names. The same request id is passed to the
 * SelectAdsResult, so that ads parsed from the response can be tied back to this request.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdEngine selectAds API method manager
 */
public class SelectAdsCall extends AdEngineMethodCall<SelectAdsResult> {

    private final static String METHOD = "selectAds";
    /**
     * Converted once in the constructor, keeping the slot names in the order given.
     */
    private final JSONArray mSlotNames;

    private final String mRequestId;

    /**
     * Constructor that creates a UUID as the unique request id
     */
    public SelectAdsCall(Context applicationContext, List<String> adSlotNames, int clientId) {
        this(applicationContext, adSlotNames, UUID.randomUUID().toString(), clientId);
    }

    public SelectAdsCall(Context applicationContext, List<String> adSlotNames, String requestId, int clientId) {
        super(applicationContext, METHOD, clientId);

        mSlotNames = new JSONArray(adSlotNames);
        mRequestId = requestId;
    }

    @Override
    protected JSONObject getContext() throws JSONException {

        JSONObject contextObj = super.getContext();
        contextObj.put(SelectAdsParameter.RequestId, mRequestId);
        // getPendingCredits can return null, and JSONObject.put with a null value removes the key,
        // so the context then has no grant-pending entry at all.
        contextObj.put(SelectAdsParameter.IncentivizedGrantPending, getPendingCredits());


        // The installed-games list is only added when ConfigHelper.isZAPCoreStandalone reports
        // true for this context.
        if (ConfigHelper.isZAPCoreStandalone(mApplicationContext)) {
            contextObj.put(SelectAdsContextParameter.InstalledApps, ConfigHelper.getXPromoInstalledGames(mApplicationContext));
        }
        return contextObj;
    }

    @Override
    public JSONObject getParameters() throws JSONException {

        JSONObject paramsObject = super.getParameters();

        paramsObject.put(SelectAdsParameter.AdSlotNames, mSlotNames);

        return paramsObject;
    }

    @Override
    public SelectAdsResult createResult(SimpleHttpResponse httpResponse) {

        return new SelectAdsResult(httpResponse, mRequestId);
    }

    /**
     * Groups the impression ids of stored credits by slot name, keeping only credits whose slot is
     * among the requested ones. Example: with slots ["a","b"] and credits (a,i1), (c,i2), (a,i3),
     * the result is {"a":["i1","i3"]}, and c is skipped because it was not requested. Returns null
     * when there are no slots, no credits, or no match.
     */
    JSONObject getPendingCredits() {
        if (mSlotNames == null || mSlotNames.length() == 0) {
            return null;
        }

        List<IncentivizedCredit> credits = PendingCreditStorage.getSharedStorage(mApplicationContext).getPendingCredits();
        if (credits == null || credits.size() == 0) {
            return null;
        }

        JSONObjectBuilder json = new JSONObjectBuilder();

        for (IncentivizedCredit credit : credits) {
            // A credit lacking a slot name or an impression id cannot be grouped, so it is
            // skipped.
            if (TextUtils.isEmpty(credit.getAdSlotName()) || TextUtils.isEmpty(credit.getImpressionId())) {
                continue;
            }
            boolean creditRequestedInThisSet = false;
            for (int i = 0; i < mSlotNames.length(); i++) {
                // optString yields an empty string for a non-string entry, and since the credit's
                // slot name is non-empty here, such an entry never matches.
                String adSlot = mSlotNames.optString(i);
                if (credit.getAdSlotName().equals(adSlot)) {
                    creditRequestedInThisSet = true;
                    break;
                }
            }
            if (!creditRequestedInThisSet) {
                continue;
            }

            // Reuses the array already stored for this slot, so several credits for one slot
            // append to a single list. Appending after put works because the object holds the same
            // array reference.
            JSONArray impressions = json.getJSONObject().optJSONArray(credit.getAdSlotName());
            if (impressions == null) {
                impressions = new JSONArray();
                json.put(credit.getAdSlotName(), impressions);
            }
            impressions.put(credit.getImpressionId());
        }

        return json.getJSONObject().length() > 0
            ? json.getJSONObject()
            : null;
    }

    interface SelectAdsParameter {

        public static final String AdSlotNames = "adSlotNames";
        public static final String RequestId = "requestId";
        public static final String IncentivizedGrantPending = "incentivized.grantPending";
    }

    public interface SelectAdsContextParameter {
        public static final String RewardEnabled = "appClient.rewardEnabled";
        public static final String MaxWaterfallLineItems = "client.maxWaterfallLineItems";
        public static final String UserAgent = "device.userAgent";
        public static final String MadConfigurationVersion = "madConfiguration.version";
        public static final String Serialized = "serialized";
        public static final String InstalledApps = "user.gamelist";
    }
}
