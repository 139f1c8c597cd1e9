/*
 * Holds one stored string and its absolute expiry for AdEngineClientStorage. set replaces the
 * string and restarts the expiry. incrBy treats the string as an int, parsing it once and caching
 * the result until the next set. getJSON emits the value as a nested object when the string parses
 * as one, and shouldBePurged tells the store when to drop the entry.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientStorageValue {
    private static final String LOG_TAG = ClientStorageValue.class.getSimpleName();

    private static final long INVALID_EXPIRY_DATE = -1;

    private String mStringValue = null;
    private ClientStorageValueInt mIntValue = null;
    /**
     * Sticky once parsing fails: every later incrBy leaves the value and expiry alone until set
     * clears it.
     */
    private boolean mIntCoercionError = false;

    private Date mExpiryDate = null;

    public interface ClientStorageJsonKey {
        public static final String Value = "value";
        public static final String Expiry = "expiration";
    }

    public ClientStorageValue()
    {
    }

    /**
     * expiry is an absolute time in epoch milliseconds, as read back from storage.
     */
    public ClientStorageValue(String value, long expiry)
    {
        mStringValue = value;
        mExpiryDate = new Date(expiry);
    }

    /**
     * e.g. {"value":"NormalMode","expiration":600}, expiration in seconds
     */

    public void set(JSONObject jsonObject, int defaultExpirationInSeconds) throws JSONException
    {
        mStringValue = jsonObject.getString(ClientStorageJsonKey.Value);
        mIntValue = null;
        mIntCoercionError = false;

        int expirationInSeconds = jsonObject.optInt(ClientStorageJsonKey.Expiry, defaultExpirationInSeconds);
        // The cast makes the product a long, since for example 3,000,000 seconds times 1000
        // exceeds int range. A negative expiration yields a past date, so the entry is purged on
        // the next read.
        mExpiryDate = new Date(System.currentTimeMillis() + 1000 * (long) expirationInSeconds);
    }

    /**
     * e.g. {"value":2,"expiration":600}, expiration in seconds
     */

    public void incrBy(JSONObject jsonObject, int defaultExpirationInSeconds) throws JSONException
    {
        // A missing or non-numeric increment throws here before anything changes. For example,
        // stored "5" with an increment of 2 becomes "7" with a fresh expiry, and a null stored
        // value counts from 0.
        int incBy = jsonObject.getInt(ClientStorageJsonKey.Value);

        if (!mIntCoercionError) {
            if (mIntValue == null) {
                try {
                    int current = mStringValue != null ? Integer.parseInt(mStringValue) : 0;
                    mIntValue = new ClientStorageValueInt();
                    mIntValue.mInt = current + incBy;
                    mStringValue = Integer.toString(mIntValue.mInt);
                }
                catch (NumberFormatException e) {
                    Log.e(LOG_TAG, "Could not coerce client storage value into int", e);
                    mIntCoercionError = true;
                }
            }
            else {
                mIntValue.mInt += incBy;
                mStringValue = Integer.toString(mIntValue.mInt);
            }
        }

        if (!mIntCoercionError) {
            int expirationInSeconds = jsonObject.optInt(ClientStorageJsonKey.Expiry, defaultExpirationInSeconds);
            mExpiryDate = new Date(System.currentTimeMillis() + 1000 * (long) expirationInSeconds);
        }
        else {
            Log.e(LOG_TAG, "Unable to IncrBy non-int value " + mStringValue);
        }
    }

    public JSONObject getJSON(boolean includeExpiry) throws JSONException
    {
        JSONObject rv = new JSONObject();
        Object valueJsonObject = null;
        try {
            valueJsonObject = new JSONObject(mStringValue);
        }
        catch (JSONException e) {}

        // A string like {"a":1} is emitted as an object, while "7" or "NormalMode" stays a plain
        // string.
        rv.put(ClientStorageJsonKey.Value, valueJsonObject == null ? mStringValue : valueJsonObject);
        if (includeExpiry && mExpiryDate != null) {
            rv.put(ClientStorageJsonKey.Expiry, String.valueOf(mExpiryDate.getTime()));
        }
        return rv;
    }

    public boolean shouldBePurged(Date d)
    {
        // Entries without a value or an expiry count as expired.
        return this.mStringValue == null || this.mExpiryDate == null || mExpiryDate.before(d);
    }

    //
    // Getters
    //

    public String getValue()
    {
        return mStringValue;
    }

    /**
     * Unix Time (MS) expiry date
     */
    public long getExpiryDate()
    {
        return mExpiryDate == null ? INVALID_EXPIRY_DATE : mExpiryDate.getTime();
    }

    private class ClientStorageValueInt {
        int mInt;
    }
}
