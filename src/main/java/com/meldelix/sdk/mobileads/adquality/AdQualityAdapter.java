package com.meldelix.sdk.mobileads.adquality;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;

/**
 * An ad quality SDK (e.g. ISAdQuality) the SDK starts when the zade_network_init EOS experiment
 * enables it.
 */
public interface AdQualityAdapter {

    enum AqInitStatus {
        NOT_INITIALIZED,
        SUCCESS,
        FAILED
    }

    /**
     * Starts the ad quality SDK and reports its initialization through the report service.
     */
    void start(Context context, AdReportService reportService);

    /**
     * Passes the player's new user id to the ad quality SDK.
     */
    void changeUserId(String userId);

    AqInitStatus getAqInitStatus();
}
