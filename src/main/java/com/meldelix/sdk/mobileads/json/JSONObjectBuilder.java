/*
 * Wraps one JSONObject so callers can add typed values without handling JSONException. Every put
 * overload catches that exception, logs it and leaves the object without that entry. The static
 * copyJSON merges the top-level entries of one object into another. copyTo and copyFrom apply it
 * with the wrapped object as the source or the destination.
 */
package com.meldelix.sdk.mobileads.json;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectBuilder {

    private static final String LOG_TAG = JSONObjectBuilder.class.getSimpleName();

    private final JSONObject mJSONObject;

    public JSONObjectBuilder() {
        mJSONObject = new JSONObject();
    }

    /**
     * Returns the wrapped instance itself, so later put or copy calls on this builder also show up
     * in an object returned earlier.
     */
    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    public void put(String key, boolean value) {
        try {
            mJSONObject.put(key, value);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    public void put(String key, int value) {
        try {
            mJSONObject.put(key, value);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    /**
     * The float widens to a JSON number. org.json rejects NaN, infinite numbers and a null key
     * with JSONException, which here is only logged.
     */
    public void put(String key, float value) {
        try {
            mJSONObject.put(key, value);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    public void put(String key, long value) {
        try {
            mJSONObject.put(key, value);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    public void put(String key, String value) {
        try {
            mJSONObject.put(key, value);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    public void put(String key, JSONObject value) {
        try {
            mJSONObject.put(key, value);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    public void put(String key, JSONArray value) {
        try {
            mJSONObject.put(key, value);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
        }
    }

    public void copyTo(JSONObject destination) {
        copyJSON(mJSONObject, destination);
    }

    public void copyFrom(JSONObject source) {
        copyJSON(source, mJSONObject);
    }

    @Override
    public String toString() {
        return mJSONObject.toString();
    }

    /**
     * Copies each top-level key of source into destination and replaces any value destination
     * already holds under that key. Nested objects and arrays are put as the same instances, not
     * duplicated. Nothing happens when either argument is null or source is empty. A failing entry
     * is logged and skipped while the remaining keys are still copied.
     */
    public static void copyJSON(JSONObject source, JSONObject destination) {

        if (destination != null && source != null && source.length() != 0) {

            Iterator<String> iterator = source.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = source.opt(key);
                try {
                    destination.put(key, value);
                }
                catch (JSONException e) {
                    Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
                }
            }
        }
    }
}
