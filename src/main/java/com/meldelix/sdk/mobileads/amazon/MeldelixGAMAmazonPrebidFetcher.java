/*
 * Runs one Amazon bid request, built by the base class, and turns the bid's custom display-request
 * parameters into a flat string map for the caller. The caller's callback gets null when the
 * request can't be built or Amazon reports a failure. Otherwise it gets the map, which may be
 * empty. Each outcome is also tracked: "failed", "succeeded", and an extra "amazon: missing
 * keywords" event when the response carries no parameters.
 */
package com.meldelix.sdk.mobileads.amazon;

import android.content.Context;
import android.text.TextUtils;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeldelixGAMAmazonPrebidFetcher extends MeldelixBaseAmazonPrebidFetcher {

    /**
     * params is null on any failure; on success it maps each parameter name to its comma-joined
     * values.
     */
    public interface FetcherCallback {
        void onResult(Map<String, String> params);
    }


    public MeldelixGAMAmazonPrebidFetcher(LineItem.AdSlotType adSlotType, String adUnitId, String requestId, Context context) {
        super(adSlotType, adUnitId, requestId, context);
    }

    public void performPrebidAdLoad(final FetcherCallback callback) {
        // With no callback there is nobody to hand the parameters to, so no request is made and
        // nothing is tracked.
        if (callback == null) {
            return;
        }

        DTBAdRequest dtbAdRequest = initializeDTBAdRequest();
        if (dtbAdRequest == null) {
            // When config is missing, the base class has already tracked "not_started", so this
            // path records a second, "failed" event before answering null.
            AdLog.d(AdEvent.LOG_TAG, "Amazon Prebid: DTBAdRequest failed to initialize");
            MeldelixAdsManager.makeTrackCall(ZCOUNTER, ZKINGDOM, "failed", "amazon: request failed to initialize", ZFAMILY,  ZGENUS, null, ZMILESTONE);
            callback.onResult(null);
            return;
        }

        // The result reaches the caller through this callback, not through a return value. Exactly
        // one of onFailure or onSuccess is expected per load.
        dtbAdRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                AdLog.d(AdEvent.LOG_TAG, "Amazon Prebid: Request failed with error: " + adError.getMessage());
                // The tracking event records the error code's enum name, while the log line
                // records the error message.
                MeldelixAdsManager.makeTrackCall(ZCOUNTER, ZKINGDOM, "failed", "amazon: failure with message: " + adError.getCode().name(), ZFAMILY,  ZGENUS, null, ZMILESTONE);
                callback.onResult(null);
            }

            @Override
            public void onSuccess(DTBAdResponse amazonPrebidAdResponse) {
                String amazonBidId = amazonPrebidAdResponse.getBidId();
                // The bid id prefixed with "amazon:" is passed as the fourth argument of both the
                // "succeeded" and "missing keywords" events.
                String amazonAdpoint = "amazon:" + amazonBidId;

                AdLog.d(AdEvent.LOG_TAG, "Amazon Prebid: Request succeeded with bid ID: " + amazonBidId);
                MeldelixAdsManager.makeTrackCall(ZCOUNTER, ZKINGDOM, "succeeded", amazonAdpoint, ZFAMILY, ZGENUS, null, ZMILESTONE);

                Map<String, List<String>> defaultParamsAsStringArrays = amazonPrebidAdResponse.getDefaultDisplayAdsRequestCustomParams();

                // An empty parameter map is only tracked, not treated as failure; the callback
                // still receives an empty map.
                if (defaultParamsAsStringArrays.isEmpty()) {
                    MeldelixAdsManager.makeTrackCall(ZCOUNTER, ZKINGDOM, "amazon: missing keywords", amazonAdpoint, ZFAMILY,  ZGENUS, null, ZMILESTONE);
                }

                HashMap<String, String> defaultParams = new HashMap<>();
                for (Map.Entry<String, List<String>> paramAsStringArray : defaultParamsAsStringArrays.entrySet()) {
                    // Entries with a null name or value list are skipped. A list such as ["a","b"]
                    // becomes the single string "a,b".
                    if (paramAsStringArray.getKey() != null && paramAsStringArray.getValue() != null) {
                        defaultParams.put(paramAsStringArray.getKey(), TextUtils.join(",", paramAsStringArray.getValue()));
                    }
                }

                callback.onResult(defaultParams);
            }
        });
    }
}
