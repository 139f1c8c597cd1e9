/*
 * Keeps the targeting key/value pairs of an ad slot and writes them into a JSON request body or
 * into a plain map. Every method locks on the instance, so edits and serialisation from different
 * threads do not interleave.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of targeting parameters (key to {@link AdTargetingValue}) sent with ad requests.
 */
public class AdTargetingParameters {

    private static final String LOG_TAG = AdTargetingParameters.class.getSimpleName();

    /**
     * One value per key, so adding an existing key replaces its value; iteration order is that of
     * a HashMap and is not fixed.
     */
    private final Map<String, AdTargetingValue> mParameters = new HashMap<String, AdTargetingValue>();

    public synchronized void add(String key, AdTargetingValue value) {
        mParameters.put(key, value);
    }

    public synchronized void remove(String key) {
        mParameters.remove(key);
    }

    public synchronized void removeAll() {
        mParameters.clear();
    }

    /**
     * Puts every parameter into the given JSON object.
     */
    public synchronized void addToJSON(JSONObject json) {
        // A parameter that fails to serialise is logged and skipped, and the remaining ones are
        // still added.
        for (Map.Entry<String, AdTargetingValue> entry : mParameters.entrySet()) {
            try {
                entry.getValue().addToJSON(entry.getKey(), json);
            } catch (JSONException jsonException) {
                AdLog.e(LOG_TAG, "Failed to add targeting parameter " + entry.getKey() + " to JSON", jsonException);
            }
        }
    }

    /**
     * Puts every parameter into the given map.
     */
    public synchronized void addToMap(Map<String, Object> map) {
        for (Map.Entry<String, AdTargetingValue> entry : mParameters.entrySet()) {
            // Each value decides how it is stored under its key in the map.
            entry.getValue().addToMap(entry.getKey(), map);
        }
    }

    @Override
    public synchronized String toString() {
        // Builds a new JSON object on each call; the nested call to addToJSON takes the same
        // monitor again, which Java's reentrant locks allow.
        JSONObject json = new JSONObject();
        addToJSON(json);
        return json.toString();
    }
}
