package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.List;

/**
 * Broadcast interface for various meldelix ads events
 *
 */

interface ReportEventsListener {

    /**
     * Callbacks for the outcome of reporting a batch of ad events.
     */
    void onReportedEvents(List<AdEvent> events);
    void onFailedToReportEvents(List<AdEvent> events, boolean willRetry, String status);
}
