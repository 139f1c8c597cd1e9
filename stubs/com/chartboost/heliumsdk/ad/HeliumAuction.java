/*
 * Part of the Chartboost Mediation (Helium) stand-in, no SDK API: the auction behind the stand-in ads' load() and
 * the revenue data of their impressions.
 * A load fails when the SDK is not started or the placement name is empty. Otherwise the started partner networks
 * win in turn (Chartboost's own exchange when none is started), at a price (CPM, USD) set by the ad format; the
 * winning bid info has "partner_id", "line_item_id", "line_item_name" and "price". An impression publishes the ILRD of
 * its winning bid to HeliumSdk's ILRD observers.
 */
package com.chartboost.heliumsdk.ad;

import android.text.TextUtils;
import android.util.Log;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;
import com.chartboost.heliumsdk.domain.ChartboostMediationError;
import com.chartboost.heliumsdk.domain.Keywords;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class HeliumAuction {

    private static final String TAG = "HeliumAuction";
    static final String BANNER = "banner";
    static final String INTERSTITIAL = "interstitial";
    static final String REWARDED = "rewarded";

    private static int sAuctionCount;

    private HeliumAuction() {
    }

    static ChartboostMediationAdException loadError(String placementName) {
        if (!HeliumSdk.isStarted()) {
            return new ChartboostMediationAdException(ChartboostMediationError.CM_LOAD_FAILURE_NOT_INITIALIZED);
        }
        if (TextUtils.isEmpty(placementName)) {
            return new ChartboostMediationAdException(ChartboostMediationError.CM_LOAD_FAILURE_INVALID_PLACEMENT);
        }
        return null;
    }

    static synchronized Map<String, String> run(String placementName, String placementType, Keywords keywords) {
        final List<String> partners = HeliumSdk.getStartedPartnerIds();
        final String partner = partners.isEmpty() ? "chartboost" : partners.get(sAuctionCount % partners.size());
        sAuctionCount++;
        final double price = REWARDED.equals(placementType) ? 10.0 : INTERSTITIAL.equals(placementType) ? 5.0 : 0.5;

        final Map<String, String> winningBidInfo = new HashMap<>();
        winningBidInfo.put("partner_id", partner);
        winningBidInfo.put("line_item_id", partner + "-" + placementType);
        winningBidInfo.put("line_item_name", partner + " " + placementType);
        winningBidInfo.put("price", String.valueOf(price));
        Log.d(TAG, "Auction for " + placementName + " with keywords " + keywords.get() + " won by " + winningBidInfo);
        return winningBidInfo;
    }

    static void publishIlrd(String placementName, String placementType, Map<String, String> winningBidInfo) {
        final JSONObject ilrd = new JSONObject();
        try {
            ilrd.put("network_name", winningBidInfo.get("partner_id"));
            ilrd.put("network_type", "bidding");
            ilrd.put("precision", "exact");
            ilrd.put("line_item_name", winningBidInfo.get("line_item_name"));
            ilrd.put("line_item_id", winningBidInfo.get("line_item_id"));
            ilrd.put("network_placement_id", placementName);
            ilrd.put("ad_revenue", Double.parseDouble(winningBidInfo.get("price")) / 1000);
            ilrd.put("currency_type", "USD");
            ilrd.put("country", Locale.getDefault().getCountry());
            ilrd.put("placement_type", placementType);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        HeliumSdk.publishIlrd(placementName, ilrd);
    }
}
