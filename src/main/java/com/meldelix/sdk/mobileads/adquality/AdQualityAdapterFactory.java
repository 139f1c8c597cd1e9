package com.meldelix.sdk.mobileads.adquality;

import com.meldelix.sdk.mobileads.util.AdLog;

public class AdQualityAdapterFactory {

    private static final String LOG_TAG = AdQualityAdapterFactory.class.getSimpleName();

    /**
     * @return the adapter for the given ad quality SDK type, or null when none is available.
     * This build of the SDK includes no ad quality adapter, so it always returns null.
     */
    public static AdQualityAdapter createAdQualityAdapterFactory(String adQualityType) {
        AdLog.d(LOG_TAG, "No ad quality adapter available for " + adQualityType);
        return null;
    }
}
