package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.List;

/**
 * Persistent queue of the ad events waiting to be uploaded.
 */
public interface AdLocalStorage extends AdService {

    void addEvent(AdEvent adEvent);

    void deleteEvents(List<AdEvent> events);

    /**
     * @return the stored events that are not part of an upload in progress
     */
    List<AdEvent> getNonPendingEvents();

    void setEventsPending(List<AdEvent> events);

    void resetEvents(List<AdEvent> events);

    void resetAllEvents();

    void updateEventAttemptCount(List<AdEvent> events);
}
