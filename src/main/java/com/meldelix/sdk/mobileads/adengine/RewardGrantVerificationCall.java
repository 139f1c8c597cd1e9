/*
 * Builds a "rewardedAdComplete" engine call whose parameters gain a customData object describing
 * one credit. That object carries the app id, player id, surface name, reward claim and signature,
 * ad unit id and a millisecond timestamp. The client id, app id and player id are read from the
 * MeldelixAdsManager singleton, which must therefore be set up before this call is constructed or
 * its parameters built.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardGrantVerificationCall extends AdEngineMethodCall {
    private static final String REWARDED_AD_COMPLETE = "rewardedAdComplete";
    private static final String CUSTOM_DATA = "customData";

    public static final int RETRY_LIMIT = 4;

    private IncentivizedCredit mCredit;
    private String mAdUnitId;

    public RewardGrantVerificationCall(Context applicationContext, IncentivizedCredit credit, String adunitId) {
        super(applicationContext, REWARDED_AD_COMPLETE, MeldelixAdsManager.getInstance().getClientParameters().getClientId());

        mCredit = credit;
        mAdUnitId = adunitId;
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject paramsObject = super.getParameters();
        paramsObject.put(CUSTOM_DATA, customData());

        return paramsObject;
    }

    private JSONObject customData() throws JSONException {
        JSONObject json = new JSONObject();
        // Integer.parseInt throws NumberFormatException, not JSONException, when the app id is not
        // a decimal integer, and getParameters does not catch it.
        json.put("appId", Integer.parseInt(MeldelixAdsManager.getInstance().getClientParameters().getAppId()));
        json.put("playerId", MeldelixAdsManager.getInstance().getAlternatePlayerId());
        // A null credit or ad unit id is sent as JSON null rather than dropped, so these keys are
        // always present in customData.
        json.put("surfaceName", mCredit != null ? mCredit.getSurfaceName() : JSONObject.NULL);
        json.put("rewardClaim", mCredit != null ? mCredit.getRewardClaim() : JSONObject.NULL);
        json.put("rewardClaimSignature", mCredit != null ? mCredit.getRewardClaimSignature() : JSONObject.NULL);
        json.put("adUnitId", mAdUnitId != null ? mAdUnitId : JSONObject.NULL);

        // Use current ms unix timestamp
        long timestamp = System.currentTimeMillis();
        // Taken on each getParameters call, so a rebuilt request carries a new timestamp.
        json.put("timestamp", timestamp);

        return json;
    }

    @Override
    public RewardGrantVerificationResult createResult(SimpleHttpResponse httpResponse) {
        return new RewardGrantVerificationResult(httpResponse);
    }
}
