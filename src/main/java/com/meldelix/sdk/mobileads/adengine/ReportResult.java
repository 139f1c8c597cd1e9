/*
 * Holds the outcome of a report call together with the events it carried. It can be built from an
 * HTTP response, or directly from success data or from an error code and message.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.List;

import org.json.JSONObject;

/**
 * Container class that encompasses the state of an AdEngine report() API call.
 */
public class ReportResult extends AdEngineResult {

    private final List<AdEvent> mEvents;

    public ReportResult(JSONObject data, List<AdEvent> events) {
        this(data, null, null, events);
    }

    public ReportResult(String errorCode, String errorMessage, List<AdEvent> events) {
        this(null, errorCode, errorMessage, events);
    }

    public ReportResult(SimpleHttpResponse httpResponse, List<AdEvent> events) {
        super(httpResponse);

        mEvents = events;
    }

    /**
     * Shared by the data and error constructors: data is null for an error, and the error fields
     * are null for success.
     */
    protected ReportResult(Object data, String errorCode, String errorMessage, List<AdEvent> events) {
        super(data, errorCode, errorMessage);

        mEvents = events;
    }

    public List<AdEvent> getEvents() {
        return mEvents;
    }

    /**
     * Returns true for every result, successful ones included.
     */
    public boolean shouldRetry() {
        return true;
    }
}
