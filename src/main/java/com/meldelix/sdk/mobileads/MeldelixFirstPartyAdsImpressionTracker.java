/*
 * Wraps a publisher revenue figure into impression data tagged "meldelix" and passes it to a
 * delegate, through one lazily created shared instance. Callers get the instance with getInstance,
 * call initialize with a delegate, and then call send for each impression. send reads the delegate
 * directly, so initialize must come first.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixFirstPartyAdsImpressionTracker {
    private static final String LOG_TAG = MeldelixFirstPartyAdsImpressionTracker.class.getSimpleName();

    private static final String PUBLISHER_REVENUE = "publisher_revenue";

    private AdsDelegate mDelegate;

    private static MeldelixFirstPartyAdsImpressionTracker mInstance = null;

    public static MeldelixFirstPartyAdsImpressionTracker getInstance() {
        if (mInstance == null) {
            mInstance = new MeldelixFirstPartyAdsImpressionTracker();
        }
        return mInstance;
    }

    private MeldelixFirstPartyAdsImpressionTracker() {}

    public void initialize(AdsDelegate delegate) {
        mDelegate = delegate;
    }

    public void send(Double publisherRevenue) {
        JSONObject data = new JSONObject();
        try {
            data.put(PUBLISHER_REVENUE, publisherRevenue);
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Unable to put json field:" + PUBLISHER_REVENUE, e);
            return;
        }
        // When create returns null, no impression is reported.
        MeldelixImpressionData impressionData = MeldelixImpressionData.create(data, "meldelix");
        if (impressionData != null) {
            mDelegate.didTrackImpression(impressionData);
        }

    }
}
