/*
 * Builds tracking events for bid loading and forwards them to a single registered delegate. Each
 * trackCCB method creates a TrackContext tagged with its event counter and the shared appId. It
 * puts the ad format into phylum, the impression id into family, elapsed milliseconds into value
 * and provider or error text into milestone, then hands the context to makeTrackCall.
 * makeTrackCall logs it and passes its eight fields to the delegate. All state is static and
 * shared, so appId and the delegate should be set before tracking: events built earlier carry
 * whatever appId held then (null at first), and events with no delegate are only logged.
 */
package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.meldelix.sdk.mobileads.model.TrackContext;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

public class MeldelixAdsTracker {

    private static final String LOG_TAG = MeldelixAdsTracker.class.getSimpleName();

    private static final String CCB_LOAD_BIDS = "ccb_loadBids";
    private static final String CCB_LOADED_BIDS = "ccb_loadedBids";
    private static final String CCB_FAILED_LOAD_BIDS = "ccb_failedLoadBids";

    private static String appId;
    /**
     * Receiver of every track call. Each setTrackCallback call replaces it rather than adding
     * another, and null means events stop after the debug log in makeTrackCall.
     */
    private static AdsTrackDelegate mTrackCallback = null;
    /**
     * Running request count per ad size, kept in one static map for the life of the process.
     */
    private static final Map<String, Integer> totalRequestsByAdSize = new HashMap<>();


    private MeldelixAdsTracker() {
        // Private constructor to hide the implicit public one.
    }

    public static void setTrackCallback(@Nullable AdsTrackDelegate incoming) {
        mTrackCallback = incoming;
    }

    /**
     * Sets the application ID that is sent with every track call.
     *
     * @param id - the application ID
     */
    public static void setAppId(String id) {
        appId = id;
    }

    public static void makeTrackCall(TrackContext trackContext) {
        // Logging comes before the delegate check, so an event still shows up in the log when no
        // delegate is set.
        AdLog.d(LOG_TAG, trackContext + "");
        if (mTrackCallback == null) {
            return;
        }

        mTrackCallback.makeTrackCall(trackContext.getCounter(),
                trackContext.getKingdom(), trackContext.getPhylum(), trackContext.getClazz(),
                trackContext.getFamily(), trackContext.getGenus(), trackContext.getValue(),
                trackContext.getMilestone());
    }

    public static void trackCCBLoadBids(String adFormat, String zadeImpressionId, String eligibleProviders) {
        // The counter constant names the event kind, and appId is read at this moment rather than
        // when the delegate runs.
        TrackContext trackContext = new TrackContext(CCB_LOAD_BIDS, appId);
        trackContext.setPhylum(adFormat);
        trackContext.setFamily(zadeImpressionId);
        trackContext.setMilestone(eligibleProviders);
        makeTrackCall(trackContext);
    }

    public static void trackCCBLoadedBids(String bids, String adFormat, String zadeImpressionId, long ms, String activeBiddingNetworks) {
        TrackContext trackContext = new TrackContext(CCB_LOADED_BIDS, appId);
        trackContext.setClazz(bids);
        trackContext.setPhylum(adFormat);
        trackContext.setFamily(zadeImpressionId);
        // Elapsed time goes out as decimal text, e.g. 250 ms becomes "250".
        trackContext.setValue(Long.toString(ms));
        trackContext.setMilestone(activeBiddingNetworks);

        makeTrackCall(trackContext);
    }


    public static void trackCCBFailedLoadBids(String adFormat, String zadeImpressionId, long ms, String error) {
        TrackContext trackContext = new TrackContext(CCB_FAILED_LOAD_BIDS, appId);
        trackContext.setPhylum(adFormat);
        trackContext.setFamily(zadeImpressionId);
        trackContext.setValue(Long.toString(ms));
        trackContext.setMilestone(error);
        makeTrackCall(trackContext);
    }

    /**
     * Returns the new count for adSize after adding one. For example, the third call with "320x50"
     * stores and returns 3, because the map held 2. A null or empty size is not counted and yields
     * 0.
     */
    private static int incrementRequestCount(String adSize) {
        int requestCount = 0;
        if (!TextUtils.isEmpty(adSize)) {
            int currentCount = 0;
            Integer totalCount = totalRequestsByAdSize.get(adSize);
            if (totalCount != null) {
               currentCount = totalCount.intValue();
            }

            requestCount = currentCount + 1;
            totalRequestsByAdSize.put(adSize, requestCount);
        }
        return requestCount;
    }

}
