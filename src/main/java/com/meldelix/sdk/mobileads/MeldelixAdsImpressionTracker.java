package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;

/**
 * Class to track ad impressions and forward their data to the registered delegate.
 */
public class MeldelixAdsImpressionTracker {
    /**
     * Created on the first getInstance call; no lock guards this lazy creation.
     */
    private static MeldelixAdsImpressionTracker mInstance;
    private AdsDelegate mDelegate;
    private static String FIRST_PARTY_PROVIDER_ID = "meldelix";

    private MeldelixAdsImpressionTracker() {
    }

    /**
     * Get the singleton for this class.
     * @return Singleton
     */
    public static MeldelixAdsImpressionTracker getInstance() {
        if (mInstance == null) {
            mInstance = new MeldelixAdsImpressionTracker();
        }
        return mInstance;
    }

    /**
     * Initializes the tracker with the delegate that impression data is sent to.
     * @param meldelixDelegate Delegate whose callback methods receive the tracked impressions.
     */
    public void initialize(AdsDelegate meldelixDelegate) {
        // Replaces any earlier delegate. Passing null stops all delivery, because
        // triggerClientWithIlrd skips the delegate when it is null.
        mDelegate = meldelixDelegate;
    }

    /**
     * Calls the delegate with the impression-level revenue data of a generated impression.
     * First-party impressions are additionally reported through didTrackImpression.
     * @param adRevenue Ad revenue of the notified impression.
     * @param adImpressionDetails Impression Details delivered with an notification of an impression.
     */
    public void triggerClientWithIlrd(Double adRevenue, AdImpressionDetails adImpressionDetails) {
        MeldelixImpressionData meldelixImpressionData = new MeldelixImpressionData(adRevenue, adImpressionDetails);

        // With no delegate set, the impression is dropped. Nothing is kept for later delivery.
        if (mDelegate != null) {
            // The provider match ignores case. A null provider id never matches, so that
            // impression only gets didTrackImpressionData.
            if(FIRST_PARTY_PROVIDER_ID.equalsIgnoreCase(adImpressionDetails.getProviderId())) {
                // First-party impressions reach the delegate twice: here first, then through
                // didTrackImpressionData below.
                mDelegate.didTrackImpression(meldelixImpressionData);
            }

            mDelegate.didTrackImpressionData(meldelixImpressionData);
        }
    }

    /**
     * Passes the impression details and ad revenue to the delegate on the shared thread pool.
     * @param adRevenue Ad revenue of the notified impression.
     * @param adImpressionDetails Impression Details delivered with an notification of an impression.
     */
    public void send(final Double adRevenue, final AdImpressionDetails adImpressionDetails) {
        // Delegate callbacks run on a pool thread, not on the caller's thread. Delegates must not
        // assume they are on the main thread.
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    triggerClientWithIlrd(adRevenue, adImpressionDetails);
                                                                                }
                                                                            });
    }
}
