/*
 * Parses the body of an assignments response into a map from experiment name to EOSAssignment. The
 * constructor reads the response data from ApiResult and stores the parsed map. A missing or
 * unparsable payload gives a null map rather than an exception.
 */
package com.meldelix.sdk.mobileads.eos;

import android.util.Log;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchAssignmentsResult extends ApiResult {
    private final static String LOG_TAG = FetchAssignmentsResult.class.getSimpleName();

    interface FetchAssignmentsResultKey {
        String Data = "data";
        String Error = "error";
        String Experiment = "experiment";
        String Variables = "variables";
        String Variant = "variant";
    }

    private final Map<String, EOSAssignment> mAssignments;

    public FetchAssignmentsResult(SimpleHttpResponse simpleHttpResponse) {
        super(simpleHttpResponse);
        mAssignments = readAssignments(getData());
    }

    public Map<String, EOSAssignment> getAssignments() {
        return mAssignments;
    }

    /**
     * Returns null unless data is a JSONObject. Any exception thrown while reading is logged and
     * also yields null.
     */
    public static Map<String, EOSAssignment> readAssignments(Object data) {
        Map<String, EOSAssignment> results = null;
        try {
            if (data instanceof JSONObject) {
                results = readAssignmentsFromJSON((JSONObject) data);
            }
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, "Exception parsing FetchAssignmentResult", e);
        }
        return results;
    }

    protected static Map<String, EOSAssignment> readAssignmentsFromJSON(JSONObject jsonObject) {
        Map<String, EOSAssignment> results = new HashMap<>();
        // Expects {"data":[{"experiment":..., "variant":..., "variables":{...}}, ...]}. Without a
        // "data" array the result is null, while an empty array gives an empty map.
        JSONArray dataArray = jsonObject.optJSONArray(FetchAssignmentsResultKey.Data);
        if (dataArray == null) {
            return null;
        } else {
            for(int i=0;i<dataArray.length();i++) {
                // An entry missing any of the three fields is logged and skipped, so the other
                // entries still load.
                try {
                    JSONObject object = dataArray.getJSONObject(i);
                    String experimentKey = object.getString(FetchAssignmentsResultKey.Experiment);
                    String variantKey = object.getString(FetchAssignmentsResultKey.Variant);
                    JSONObject variables = object.getJSONObject(FetchAssignmentsResultKey.Variables);

                    Iterator<String> iter = variables.keys();
                    Map<String, String> variablesMap = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = variables.getString(key);
                        variablesMap.put(key, value);
                    }
                    // Keyed by experiment name, so a later entry with the same name replaces an
                    // earlier one.
                    results.put(experimentKey, new EOSAssignment(experimentKey, variantKey, variablesMap));
                } catch(JSONException je) {
                    android.util.Log.e(LOG_TAG, "Exception parsing FetchAssignmentResult", je);
                }
            }
        }

        return results;
    }
}
