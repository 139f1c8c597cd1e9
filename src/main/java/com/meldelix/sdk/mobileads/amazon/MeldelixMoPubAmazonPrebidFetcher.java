/*
 * Requests an Amazon prebid bid for one ad slot and hands the resulting keyword string, or null,
 * to the caller's callback. Each outcome (request setup failure, load failure, success, success
 * without keywords) is reported through a tracking call before the callback runs, and each path
 * calls the callback once.
 */
package com.meldelix.sdk.mobileads.amazon;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

public class MeldelixMoPubAmazonPrebidFetcher extends MeldelixBaseAmazonPrebidFetcher {

    public interface FetcherCallback {
        void onResult(String bidKeyword);
    }

    public MeldelixMoPubAmazonPrebidFetcher(LineItem.AdSlotType adSlotType, String adUnitId, String requestId) {
        super(adSlotType, adUnitId, requestId);
    }

    /**
     * Performs Prebid ad bid request to bid keywords.
     */
    public void performPrebidAdLoad(final FetcherCallback callback) {
        // Without a callback there is nowhere to deliver a result, so no request is built or
        // tracked.
        if (callback == null) {
            return;
        }

        final DTBAdRequest prebidAdRequest = initializeDTBAdRequest();

        // A null request from the base class's setup means no bid can be loaded; the caller gets
        // null, just as on a load failure.
        if (prebidAdRequest == null) {
            AdLog.d(AdEvent.LOG_TAG, "Amazon Prebid: DTBAdRequest failed to initialize");
            MeldelixAdsManager.makeTrackCall("ads_prebid", "load_ad", "failed", "amazon: request failed to initialize", this.ZFAMILY, this.ZGENUS, null, this.ZMILESTONE);
            callback.onResult(null);
            return;
        }

        prebidAdRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                AdLog.d(AdEvent.LOG_TAG, "Amazon Prebid: Request failed with error: " + adError.getMessage());
                // The tracked message carries the error code's enum name, while the debug log
                // carries the error's message text.
                MeldelixAdsManager.makeTrackCall("ads_prebid", "load_ad", "failed", "amazon: failure with message: " + adError.getCode().name(), ZFAMILY, ZGENUS, null, ZMILESTONE);
                callback.onResult(null);
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                String bidDetailsString = dtbAdResponse.getBidId();
                String trackingDetailsString = "amazon:"+bidDetailsString;
                AdLog.d(AdEvent.LOG_TAG, "Amazon Prebid: Request succeeded with bid ID: " + bidDetailsString);

                MeldelixAdsManager.makeTrackCall("ads_prebid", "load_ad", "succeeded", trackingDetailsString, ZFAMILY, ZGENUS, null, ZMILESTONE);

                String bidKeywordWithCharacterRestore = dtbAdResponse.getMoPubKeywords();
                // Missing keywords are tracked as an extra event after the success event, and the
                // null is still passed on to the callback.
                if (bidKeywordWithCharacterRestore == null) {
                    MeldelixAdsManager.makeTrackCall("ads_prebid", "load_ad", "amazon: missing keywords", trackingDetailsString, ZFAMILY, ZGENUS, null, ZMILESTONE);
                }

                callback.onResult(bidKeywordWithCharacterRestore);
            }
        });
    }
}
