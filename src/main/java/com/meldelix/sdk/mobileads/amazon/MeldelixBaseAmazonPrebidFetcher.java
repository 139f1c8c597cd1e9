/*
 * Prepares an Amazon bid request for one ad unit, using the per-ad-unit settings returned by
 * MeldelixAdsManager.getAmazonPrebidConfigData(). The constructor stores the slot type, ad unit id
 * and request id. It also registers the Amazon SDK with the app id configured for that unit.
 * Subclasses call initializeDTBAdRequest, which looks the config up again, sizes a DTBAdRequest
 * for a banner or an interstitial, and reports a "not_started" or "started" tracking event.
 * ZFAMILY is assigned only inside initializeDTBAdRequest, so only tracking calls made after a
 * config lookup succeeds carry the "amazon:" plus app id value.
 */
package com.meldelix.sdk.mobileads.amazon;

import android.content.Context;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdSize;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.config.AmazonPrebidConfigData;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;

public abstract class MeldelixBaseAmazonPrebidFetcher {
    protected String ZFAMILY;
    protected String ZGENUS;
    protected LineItem.AdSlotType adSlotType;
    protected String adUnitId;
    protected String ZMILESTONE;

    /**
     * ZCOUNTER and ZKINGDOM are the first two arguments of every tracking call made by this class
     * and its subclass.
     */
    protected static final String ZCOUNTER = "ads_prebid";
    protected static final String ZKINGDOM = "load_ad";

    protected MeldelixBaseAmazonPrebidFetcher(LineItem.AdSlotType adSlotType, String adUnitId, String requestId, Context context) {
        // ZGENUS and adUnitId hold the same value: ZGENUS is passed to tracking calls, while
        // adUnitId is the key into the config map.
        this.ZGENUS = adUnitId;
        this.adUnitId = adUnitId;
        this.ZMILESTONE = requestId;
        this.adSlotType = adSlotType;

        HashMap<String, AmazonPrebidConfigData> amazonPrebidConfigData = MeldelixAdsManager.getAmazonPrebidConfigData();
        AmazonPrebidConfigData configData = amazonPrebidConfigData.get(this.adUnitId);
        // Initialize the Amazon SDK up front when config data is present
        if (configData != null) {
            // Registration happens only when this ad unit has config data; without it,
            // initializeDTBAdRequest later reports "not_started" and returns null.
            AdRegistration.getInstance(configData.getAmazonAppId(), context);
        }
    }

    protected DTBAdRequest initializeDTBAdRequest() {
        HashMap<String, AmazonPrebidConfigData> amazonPrebidConfigData = MeldelixAdsManager.getAmazonPrebidConfigData();
        // The app id is unknown here, so the event is tagged "amazon:unknown". Returning null
        // tells the caller that no request can be made.
        if (amazonPrebidConfigData == null || !amazonPrebidConfigData.containsKey(this.adUnitId)) {
            MeldelixAdsManager.makeTrackCall(ZCOUNTER, ZKINGDOM, "not_started", "zade: config-data missing", "amazon:" + "unknown",  ZGENUS, null, ZMILESTONE);
            return null;
        }
        
        AmazonPrebidConfigData configData = amazonPrebidConfigData.get(this.adUnitId);
        ZFAMILY = "amazon:" + configData.getAmazonAppId();

        DTBAdRequest adLoader = new DTBAdRequest();

        // A Banner uses the configured width, height and slot uuid, and an Interstitial uses only
        // the uuid. Any other slot type gets a request with no sizes set.
        if (this.adSlotType == LineItem.AdSlotType.Banner) {
            adLoader.setSizes(new DTBAdSize(configData.getWidth(), configData.getHeight(), configData.getAmazonUuId()));
        } else if (this.adSlotType == LineItem.AdSlotType.Interstitial) {
            adLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize(configData.getAmazonUuId()));
        }

        AdLog.d(AdEvent.LOG_TAG, "Requesting a bid from Amazon for " + configData.getAdPlacementName());
        // "started" is reported only after the request is sized, right before it goes back to the
        // caller, which runs it.
        MeldelixAdsManager.makeTrackCall(ZCOUNTER, ZKINGDOM, "started", null, ZFAMILY, ZGENUS, null, ZMILESTONE);
        return adLoader;
    }
}
