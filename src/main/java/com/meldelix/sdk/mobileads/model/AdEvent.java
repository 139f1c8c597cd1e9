/*
 * Represents one tracked ad event as a flat JSON object of fields, plus a database id and a
 * delivery attempt count. Events built in code start with a type and a timestamp, and chained set
 * calls add more fields. serializeToDb writes the id, the attempts and the whole field object as
 * one JSON string, and the Cursor constructor reads the same three columns back, so the two must
 * agree on column names and format. ATTEMPT_COMPARATOR orders events by attempts,
 * UnfulfilledBitmask builds a string of cause-code flags, and the enums hold fixed strings for
 * states and failure causes.
 */
package com.meldelix.sdk.mobileads.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdEvent extends DatabaseModel {

    public static final String LOG_TAG = AdEvent.class.getSimpleName();

    /**
     * Orders by ascending attempt count, so sorting puts the least-tried events first. Equal
     * counts compare as 0 and keep their relative order under a stable sort such as
     * Collections.sort.
     */
    public static Comparator<AdEvent> ATTEMPT_COMPARATOR = new Comparator<AdEvent>() {
        @Override
        public int compare(AdEvent event1, AdEvent event2) {
            if (event1.getAttemptCount() < event2.getAttemptCount()) {
                return -1;
            }
            else if (event1.getAttemptCount() == event2.getAttemptCount()) {
                return 0;
            }
            else {
                return 1;
            }
        }
    };

    /**
     * Holds one '0' or '1' character per cause code, at least 40 wide, where code c is stored at
     * index c - 1. getBitmask returns these characters as a string.
     */
    public static class UnfulfilledBitmask {
        public static final int CLIENT_TARGETING_FAILED_C28 = 28;
        public static final int PROVIDER_FAILED_C29 = 29;

        private final char[] mBitmask;

        /**
         * Returns null rather than a fresh mask when there is no previous mask. Otherwise it
         * continues from the given string.
         */
        public static UnfulfilledBitmask createBitmask(String previousBitmask) {
            if (previousBitmask == null) {
                return null;
            }
            return new UnfulfilledBitmask(previousBitmask);
        }

        public UnfulfilledBitmask() {
            mBitmask = new char[40];
            Arrays.fill(mBitmask, '0');
        }

        /**
         * Copies the previous string character for character and pads it with '0' up to 40. A
         * longer string keeps its full length, so a 45-character mask stays 45 wide.
         */
        public UnfulfilledBitmask(String previousBitmask) {
            mBitmask = new char[Math.max(40, previousBitmask.length())];
            Arrays.fill(mBitmask, '0');
            for (int i = 0; i < previousBitmask.length(); ++i) {
                mBitmask[i] = previousBitmask.charAt(i);
            }
        }

        /**
         * Codes are 1-based, so 29 sets the 29th character at index 28. Codes beyond the mask
         * width are ignored, while 0 or a negative code gives a negative index and throws
         * ArrayIndexOutOfBoundsException.
         */
        public void addCauseCode(int c) {
            if (c - 1 < mBitmask.length) {
                mBitmask[c - 1] = '1';
            }
        }

        public String getBitmask() {
            return new String(mBitmask);
        }
    }

    public interface Json {
        String TYPE = "type";
        String TIMESTAMP = "timestamp";
        String ATTEMPTS = "attempts";
    }

    public interface DbFields {
        String ID = "_id";
        String ATTEMPTS = "attempts";
        String CUSTOM_FIELDS = "customFields";
        String PENDING = "pending";
    }

    /**
     * Null until setId is called or the event is read from a cursor. serializeToDb writes it as
     * is.
     */
    private Long mId;
    private int mAttempts = 0;

    private JSONObject mFields = new JSONObject();

    public AdEvent(final String type) {
        this(type, System.currentTimeMillis());
    }

    public AdEvent(final String type, final JSONObject extraFields) {
        this(type, System.currentTimeMillis(), extraFields);
    }

    public AdEvent(final String type, final long timestamp) {
        this(type, timestamp, null);
    }

    /**
     * extraFields are copied first so that the type and timestamp put afterwards replace any keys
     * of the same name in them. A JSONException from any step is only logged and keeps the fields
     * added before it.
     */
    public AdEvent(final String type, final long timestamp,
            final JSONObject extraFields) {
        try {
            if (extraFields != null) {
                copyJSON(extraFields, mFields);
            }
            mFields.put(Json.TYPE, type);
            mFields.put(Json.TIMESTAMP, timestamp);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG,
                    "Error adding to JSON when creating event: "
                            + e.getLocalizedMessage());
        }
    }


    /**
     * Restores the id, attempts and field JSON written by serializeToDb. A null customFields value
     * gives an empty field set, while malformed JSON throws JSONException to the caller.
     */
    public AdEvent(Cursor cursor) throws JSONException {
        mId = getLong(cursor, AdEvent.DbFields.ID);
        mAttempts = getInt(cursor, AdEvent.DbFields.ATTEMPTS);

        String customFieldsString = getString(cursor, AdEvent.DbFields.CUSTOM_FIELDS);
        if (customFieldsString != null) {

            mFields = new JSONObject(customFieldsString);
        }
        else {
            mFields = new JSONObject();
        }
    }

    /**
     * A null value is skipped and leaves any existing value under the key unchanged, whereas the
     * other overloads always write. All setters return this so calls can be chained.
     */
    public AdEvent set(String key, String value) {
        if (value == null) {
            return this;
        }
        try {
            mFields.put(key, value);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: "
                    + e.getLocalizedMessage());
        }
        return this;
    }

    public AdEvent set(String key, boolean value) {
        try {
            mFields.put(key, value);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Excption adding to JSON when creating event: "
                    + e.getLocalizedMessage());
        }
        return this;
    }

    public AdEvent set(String key, long value) {
        try {
            mFields.put(key, value);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: "
                    + e.getLocalizedMessage());
        }
        return this;
    }

    /**
     * Wraps the map in a new JSONObject stored as a nested object under key.
     */
    public AdEvent set(String key, Map map) {
        try {
            mFields.put(key, new JSONObject(map));
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding HashMap value to JSON when creating event: "
                    + e.getLocalizedMessage());
        }
        return this;
    }

    public boolean hasKey(String key) {
        return mFields.has(key);
    }

    /**
     * These readers return the org.json defaults for a missing key: an empty string, false and 0.
     */
    public String getString(String key) {
        return mFields.optString(key);
    }

    public boolean getBoolean(String key) {
        return mFields.optBoolean(key);
    }

    public long getLong(String key) {
        return mFields.optLong(key);
    }

    /**
     * Returns a new object holding the current top-level fields, so adding or removing keys on the
     * result leaves the event unchanged. Nested objects are shared with the event.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            copyJSON(mFields, json);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: "
                    + e.getLocalizedMessage());
        }
        return json;
    }

    public ContentValues serializeToDb() {

        ContentValues values = new ContentValues();

        values.put(AdEvent.DbFields.ID, mId);
        values.put(AdEvent.DbFields.ATTEMPTS, mAttempts);
        values.put(AdEvent.DbFields.CUSTOM_FIELDS, mFields.toString());

        return values;
    }

    @Override
    public String toString() {
        return String.valueOf(toJSONObject());
    }

    public Long getId() {
        return mId;
    }

    public AdEvent setId(long id) {
        mId = id;
        return this;
    }

    /**
     * Only changes the in-memory count, which reaches the database through a later serializeToDb.
     */
    public void incrementAttemptCount() {
        mAttempts++;
    }

    public int getAttemptCount() {
        return mAttempts;
    }

    public enum MemoryState {
        BeforePrecache("BEFORE_PRECACHE"),
        AfterPrecache("AFTER_PRECACHE"),
        BeforeShow("BEFORE_SHOW"),
        AfterShow("AFTER_SHOW");

        public final String memoryString;

        MemoryState(String memoryString) {
            this.memoryString = memoryString;
        }
    }

    public enum DisplayState {

        Idle("idle"),
        Waiting("waiting"),
        Opening("opening"),
        Displayed("displayed");

        public final String stateString;

        DisplayState(String stateString) {
            this.stateString = stateString;
        }
    }

    public enum RestartState {
        Never("never"),
        Loading("loading"),
        Complete("complete");

        public final String stateString;

        RestartState(String stateString) {
            this.stateString = stateString;
        }
    }

    public enum DiscardCause {
        Destroyed("DESTROYED"),
        PrecacheExpired("PRECACHE_EXPIRED");

        public final String causeString;

        DiscardCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public enum FailedSelectAdsCause {
        Offline("OFFLINE"),
        Http("HTTP"),
        AuthException("AUTH_EXCEPTION"),
        AuthExpired("AUTH_EXPIRED"),
        NoData("NO_DATA"),
        InvalidData("INVLAID_DATA");

        public final String causeString;

        FailedSelectAdsCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public enum FailedLoadAdCause {
        AdAbandoned("AD_ABANDONED"),
        NoSelectAdsResult("NO_SELECT_ADS_RESULT"),
        InvalidSelectAdsResult("INVALID_SELECT_ADS_RESULT"),
        Unfulfilled("UNFULFILLED"),
        LoadLineItemFailed("LOAD_LINE_ITEM_FAILED"),
        Timeout("TIMEOUT"),
        MemoryThreshold("LOW_MEMORY"),
        LoadingContinued("LOADING_CONTINUED");

        public final String causeString;

        FailedLoadAdCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public enum FailedLoadLineItemCause {
        AdAbandoned("AD_ABANDONED"),
        LoadContentTimeout("LOAD_CONTENT_TIMEOUT"),
        InvalidLineItem("INVALID_LINE_ITEM"),
        ContentUnsupported("CONTENT_UNSUPPORTED"),
        InvalidContent("INVALID_CONTENT"),
        ProviderFailed("PROVIDER_FAILED"),
        LoadContentFailed("LOAD_CONTENT_FAILED");

        public final String causeString;

        FailedLoadLineItemCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public enum FailedAdCause {
        AdAbandoned("AD_ABANDONED"),
        NoAd("NO_AD"),
        Unfulfilled("UNFULFILLED"),
        LoadFailed("LOAD_FAILED"),
        DisplayFailed("DISPLAY_FAILED"),
        MemoryThreshold("LOW_MEMORY"),
        InvalidURL("INVALID_URL");

        public final String causeString;

        FailedAdCause(String causeString) {
            this.causeString = causeString;
        }
    }

    /**
     * Unlike JSONObjectBuilder.copyJSON, this method needs a non-null source. It stops at the
     * first failing entry by throwing, and keys copied before that entry stay in destination.
     */
    private static void copyJSON(final JSONObject source,
            JSONObject destination) throws JSONException {
        Iterator<String> iterator = source.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = source.get(key);
            destination.put(key, value);
        }
    }
}
