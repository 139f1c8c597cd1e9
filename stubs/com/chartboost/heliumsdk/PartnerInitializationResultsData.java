/*
 * Stand-in for com.chartboost.heliumsdk.PartnerInitializationResultsData of Chartboost Mediation (Helium): the
 * outcome of starting the partner networks, as JSON: "session_id" and the arrays "success", "failure",
 * "in_progress" (objects with "partner", "start", "end") and "skipped" (partner ids).
 */
package com.chartboost.heliumsdk;

import org.json.JSONObject;

public class PartnerInitializationResultsData {

    private final JSONObject mData;

    PartnerInitializationResultsData(JSONObject data) {
        mData = data;
    }

    public JSONObject getData() {
        return mData;
    }
}
