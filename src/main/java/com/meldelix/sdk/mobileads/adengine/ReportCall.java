/*
 * Builds a "report" engine call that sends one or more AdEvents as a JSON array under "events",
 * added to the parameters the superclass builds. The same event list is handed to the ReportResult
 * created from the HTTP response.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdEngine report API method manager
 */
public class ReportCall extends AdEngineMethodCall<ReportResult> {

    private final static String METHOD = "report";

    private final List<AdEvent> mEvents;

    public ReportCall(Context applicationContext, AdEvent event, int clientId) {
        super(applicationContext, METHOD, clientId);

        mEvents = new ArrayList<AdEvent>(1);
        mEvents.add(event);
    }

    public ReportCall(Context applicationContext, List<AdEvent> events, int clientId) {
        super(applicationContext, METHOD, clientId);

        // Copied so that later changes to the caller's list do not change what gets sent.
        mEvents = new ArrayList<AdEvent>(events);
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<AdEvent> getEvents() {
        return mEvents;
    }

    @Override
    public JSONObject getParameters() throws JSONException {

        JSONObject paramsObject = super.getParameters();

        JSONArray eventsArray = new JSONArray();

        for (int i = 0; i < mEvents.size(); i++) {
            // Events are serialized in list order, afresh on each getParameters call.
            eventsArray.put(mEvents.get(i).toJSONObject());
        }

        paramsObject.put(ReportParameter.Events, eventsArray);

        return paramsObject;
    }

    @Override
    public ReportResult createResult(SimpleHttpResponse httpResponse) {
        return new ReportResult(httpResponse, mEvents);
    }

    interface ReportParameter {

        public static final String Events = "events";
    }
}
