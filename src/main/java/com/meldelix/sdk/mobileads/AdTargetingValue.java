/*
 * Holds one targeting value as a tagged union: the constructor picks a Type, and only the field
 * that matches that Type is set. addToJSON and addToMap switch on the Type and write that single
 * field under a given key. STRING_MAP values nest further AdTargetingValue objects, and both
 * methods recurse through them.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Since the targeting parameters used in various Mediator Adapters are expected to be loose types of any class, we are
 * specifying a class to represent them as certain types.
 */
public class AdTargetingValue {

    /**
     * Types that a targeting param can be.
     */
    enum Type {
        STRING, STRING_LIST, BOOLEAN, DOUBLE, LONG, STRING_MAP
    }

    /**
     * The only final field; the six value fields stay at their Java defaults except the one that
     * belongs to this Type.
     */
    private final Type  mType;
    private String      mStringValue;
    private List<String> mStringListValue;
    private boolean     mBooleanValue;
    private double      mDoubleValue;
    private long        mLongValue;
    private Map<String, AdTargetingValue> mMapValue;

    private static final String LOG_TAG = AdTargetingValue.class.getSimpleName();

    public AdTargetingValue(String stringValue) {
        mStringValue = stringValue;
        mType        = Type.STRING;
    }

    public AdTargetingValue(List<String> stringListValue) {
        mStringListValue = stringListValue;
        mType            = Type.STRING_LIST;
    }

    public AdTargetingValue(boolean booleanValue) {
        mBooleanValue = booleanValue;
        mType         = Type.BOOLEAN;
    }

    public AdTargetingValue(double doubleValue) {
        mDoubleValue = doubleValue;
        mType        = Type.DOUBLE;
    }

    public AdTargetingValue(long longValue) {
        mLongValue = longValue;
        mType      = Type.LONG;
    }

    public AdTargetingValue(Map<String, AdTargetingValue> mapValue) {
        mMapValue = mapValue;
        mType     = Type.STRING_MAP;
    }

    /**
     * Writes this value under the given key. A DOUBLE that is NaN or infinite makes json.put throw
     * a JSONException, and that exception reaches the caller.
     */
    void addToJSON(String key, JSONObject json) throws JSONException {
        switch (mType) {
        case STRING:
            json.put(key, mStringValue);
            break;
        case STRING_LIST:
            json.put(key, new JSONArray(mStringListValue));
            break;
        case BOOLEAN:
            json.put(key, mBooleanValue);
            break;
        case DOUBLE:
            json.put(key, mDoubleValue);
            break;
        case LONG:
            json.put(key, mLongValue);
            break;
        // For example, key "t" holding a map {"a": LONG 3} writes {"t":{"a":3}}; a null map still
        // writes an empty object under the key.
        case STRING_MAP:
            JSONObject jsonMap = new JSONObject();
            if (mMapValue != null) {
                for (Map.Entry<String, AdTargetingValue> entry : mMapValue.entrySet()) {
                    AdTargetingValue value = entry.getValue();
                    value.addToJSON(entry.getKey(), jsonMap);
                }
            }
            json.put(key, jsonMap);
            break;
        }
    }

    /**
     * Produces plain Java objects instead of JSON: primitives are boxed, and nested maps become
     * HashMaps built through the same recursion.
     */
    void addToMap(String key, Map<String, Object> map) {
        switch (mType) {
        case STRING:
            map.put(key, mStringValue);
            break;
        case STRING_LIST:
            // The stored list reference is put into the map directly, so the caller's map shares
            // that list object.
            map.put(key, mStringListValue);
            break;
        case BOOLEAN:
            map.put(key, mBooleanValue);
            break;
        case DOUBLE:
            map.put(key, mDoubleValue);
            break;
        case LONG:
            map.put(key, mLongValue);
            break;
        case STRING_MAP:
            Map<String, Object> subMap = new HashMap<String, Object>();
            if (mMapValue != null) {
                for (Map.Entry<String, AdTargetingValue> entry : mMapValue.entrySet()) {
                    AdTargetingValue value = entry.getValue();
                    value.addToMap(entry.getKey(), subMap);
                }
            }
            map.put(key, subMap);
            break;
        default:
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "attempted to add targeting param of unsupported type to map: " + mType);
            }
            break;
        }
    }
}
