/*
 * Keeps a key/value store that the ad engine server controls. The store is cached in memory and
 * persisted as one JSON string in private SharedPreferences. Server responses feed "set" and
 * "incrBy" commands into update, which applies them and then hands a snapshot to the shared thread
 * pool for writing. A version counter lets a write of an older snapshot that runs late be skipped.
 * Expired entries are dropped before each read or update, except the opt-out key, and
 * getValuesAsJSON serializes what remains for the request context.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is shared through getSharedStorage. mValues is guarded by the instance monitor,
 * while disk writes are serialized separately on mWriteLock.
 */
public class AdEngineClientStorage {
    private static final String LOG_TAG = AdEngineClientStorage.class.getSimpleName();

    private static final String SHARED_PREFS = "adengine_clientstorage";
    private static final String SHARED_PREFS_KEY = "clientstorage_json";

    public static final String CCPA_IS_PLAYER_OPT_OUT_KEY = "ccpa_is_player_opt_out";

    private static AdEngineClientStorage sStorage;
    private static final String ADCONSENT_KEY = "ad_consent";

    private SharedPreferences mPrefs;
    private Map<String, ClientStorageValue> mValues;
    private Object mWriteLock = new Object();
    /**
     * mNextVersion is bumped inside the synchronized update and tags each snapshot. mVersion
     * records the newest snapshot already committed and is only touched under mWriteLock.
     */
    private int mNextVersion = 0;
    private int mVersion = 0;

    interface ClientStorageCommand {
        public static final String Set = "set";
        public static final String IncrBy = "incrBy";
    }

    /**
     * Ten minutes, used for entries whose command carries no expiration.
     */
    private static final int DEFAULT_EXPIRATION_IN_SECONDS = 10 * 60;

    private int mDefaultExpirationInSeconds = DEFAULT_EXPIRATION_IN_SECONDS;

    //
    // Static
    //

    public static synchronized AdEngineClientStorage getSharedStorage(final Context applicationContext)
    {
        // Creation is lazy and happens under the class lock. The context is only used on the first
        // call; later calls get the existing instance whatever context they pass.
        if (sStorage == null) {
            sStorage = new AdEngineClientStorage(applicationContext);
        }

        return sStorage;
    }

    //
    // Local storage
    //

    AdEngineClientStorage(final Context applicationContext)
    {
        mPrefs = applicationContext.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // Loading happens synchronously on the calling thread, so the first getSharedStorage call
        // reads and parses the whole stored JSON.
        mValues = readStorageValues();
    }

    //
    // Public methods
    //

    public int getDefaultExpirationInSeconds() {
        return mDefaultExpirationInSeconds;
    }

    public void setDefaultExpirationInSeconds(int expirationInSeconds) {
        this.mDefaultExpirationInSeconds = expirationInSeconds;
    }

    public String getValuesAsJSONString() {
        return getValuesAsJSONString(false);
    }

    public synchronized JSONObject getValuesAsJSON() throws JSONException {
        return getValuesAsJSON(false);
    }

    //
    // AdEngineMethodCall
    //

    private String getValuesAsJSONString(boolean forLocalStorage) {
        try {
            JSONObject json = getValuesAsJSON(forLocalStorage);
            return json == null ? null : json.toString();
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to create JSON from AdEngineClientStorage", e);
            return null;
        }
    }

    /**
     * Purges first so expired entries never reach callers. With forLocalStorage true, each key
     * maps to a nested object with value and expiration, the form readStorageValues parses back.
     * Otherwise each key maps to the JSON text of {"value":...} without expiry. Returns null
     * rather than an empty object when nothing is left, which is how an empty store gets persisted
     * and sent.
     */
    private synchronized JSONObject getValuesAsJSON(boolean forLocalStorage) throws JSONException {
        this.purgeValuesIfNecessary();
        JSONObject values = new JSONObject();
        for (String key : mValues.keySet()) {
            JSONObject valueJson = mValues.get(key).getJSON(forLocalStorage);
            if (forLocalStorage) {
                values.put(key, valueJson);
            }
            else {
                values.put(key, valueJson.toString());
            }
        }
        return values.length() == 0 ? null : values;
    }

    public boolean updateWithJsonString(final String jsonString)
    {
        // Null or empty input counts as success with nothing applied; only unparseable JSON
        // returns false.
        if (TextUtils.isEmpty(jsonString)) {
            return true;
        }

        try {
            JSONObject updateJson = new JSONObject(jsonString);
            update(updateJson);
            return true;
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to parse update string " + jsonString, e);
            return false;
        }
    }

    /**
     * Expected input looks like
     * {"set":{"mode":{"value":"NormalMode","expiration":600}},"incrBy":{"count":{"value":2}}}. Set
     * entries run before incrBy entries, so a key named in both is first replaced and then
     * incremented. A malformed entry is logged and skipped without affecting the others.
     */
    public synchronized void update(final JSONObject updates)
    {
        if (updates == null) {
            return;
        }

        this.purgeValuesIfNecessary();

        JSONObject setValues = updates.optJSONObject(ClientStorageCommand.Set);
        JSONObject incrByValues = updates.optJSONObject(ClientStorageCommand.IncrBy);

        if (setValues != null) {
            Iterator<String> setKeysIterator = setValues.keys();
            while (setKeysIterator.hasNext()) {
                String key = setKeysIterator.next();
                try {
                    ClientStorageValue value = null;
                    if (mValues.containsKey(key)) {
                        value = mValues.get(key);
                        value.set(setValues.getJSONObject(key), mDefaultExpirationInSeconds);
                    }
                    else {
                        value = new ClientStorageValue();
                        value.set(setValues.getJSONObject(key), mDefaultExpirationInSeconds);
                        mValues.put(key, value);
                    }

                    // The consent value must itself be a JSON object string. If it is not,
                    // getJSONObject throws and the error is logged; the value stays stored, but
                    // PrivacyConsent is not updated.
                    if(key.equals(ADCONSENT_KEY)) {
                        JSONObject valueJSON = value.getJSON(false).getJSONObject("value");
                        PrivacyConsent.getInstance().updateWithJson(valueJSON);
                    }
                }
                catch (JSONException e) {
                    Log.e(LOG_TAG, "Exception handling storage Set for key " + key, e);
                }
            }
        }

        if (incrByValues != null) {
            Iterator<String> incrByKeysIterator = incrByValues.keys();
            while (incrByKeysIterator.hasNext()) {
                String key = incrByKeysIterator.next();
                try {
                    if (mValues.containsKey(key)) {
                        mValues.get(key).incrBy(incrByValues.getJSONObject(key), mDefaultExpirationInSeconds);
                    }
                    else {
                        ClientStorageValue storageValue = new ClientStorageValue();
                        storageValue.incrBy(incrByValues.getJSONObject(key), mDefaultExpirationInSeconds);
                        mValues.put(key, storageValue);
                    }
                }
                catch (JSONException e) {
                    Log.e(LOG_TAG, "Exception handling storage IncrBy for key " + key, e);
                }
            }
        }

        // The snapshot string is built here under the instance lock, so the background write sees
        // the map as it was right after this update. When the store is empty the snapshot is null,
        // and putString with null removes the preference key.
        final int version = ++mNextVersion;
        final String valuesAsString = getValuesAsJSONString(true);
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                writeStorageValues(version, valuesAsString);
            }
        });
    }

    //
    // Internal
    //

    private synchronized void purgeValuesIfNecessary() {
        boolean removedExemptKey = false;
        Date currDate = new Date();
        List<String> keysToRemove = new ArrayList<>();

        for (String key : mValues.keySet()) {

            //Do not delete the key used to store the opt out
            if(key.equals(CCPA_IS_PLAYER_OPT_OUT_KEY)) {
                continue;
            }

            if (mValues.get(key).shouldBePurged(currDate)) {
                keysToRemove.add(key);
                removedExemptKey = true;
            }
        }

        if (removedExemptKey) {
            for (String key : keysToRemove) {
                mValues.remove(key);
            }
        }
    }

    /**
     * Failures degrade to an empty or partial map rather than throwing. A non-string preference or
     * unparseable JSON yields an empty store, and an entry missing its value or expiration is
     * dropped on its own. The expiration was written as a numeric string, which getLong converts.
     * A value written as a nested object comes back from getString as its JSON text.
     */
    private Map<String, ClientStorageValue> readStorageValues()
    {
        Map<String, ClientStorageValue> clientStorageValues = new HashMap<String, ClientStorageValue>();

        String storedJson = null;
        if (mPrefs.contains(SHARED_PREFS_KEY)) {
            try {
                storedJson = mPrefs.getString(SHARED_PREFS_KEY, null);
            }
            catch (ClassCastException e) {
                Log.e(LOG_TAG, "Exception reading json", e);
            }
        }

        if (storedJson == null) {
            return clientStorageValues;
        }

        JSONObject storageObject = null;
        try {
            storageObject = new JSONObject(storedJson);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Exception parsing JSON " + storedJson, e);
        }

        if (storageObject == null) {
            return clientStorageValues;
        }

        Iterator<String> keysIterator = storageObject.keys();
        while (keysIterator.hasNext()) {
            String key = keysIterator.next();
            try {
                JSONObject valueObject = storageObject.getJSONObject(key);
                String value = valueObject.getString(ClientStorageValue.ClientStorageJsonKey.Value);
                long expirationDate = valueObject.getLong(ClientStorageValue.ClientStorageJsonKey.Expiry);
                clientStorageValues.put(key, new ClientStorageValue(value, expirationDate));
            }
            catch (JSONException e) {
                Log.e(LOG_TAG, "Exception reading json for stored key " + key, e);
            }
        }

        return clientStorageValues;
    }

    /**
     * Writes run on pool threads and can finish in any order. For example, updates 1 and 2 are
     * queued; if 2 commits first, mVersion becomes 2 and the late write for 1 is skipped, so the
     * stored copy never goes back to an older snapshot. commit blocks the pool thread until the
     * preference file is written.
     */
    private void writeStorageValues(final int version, final String valueString)
    {
        synchronized (mWriteLock) {
            if (version <= mVersion) {
                return;
            }

            SharedPreferences.Editor prefEditor = mPrefs.edit();
            prefEditor.putString(SHARED_PREFS_KEY, valueString);
            prefEditor.commit();

            mVersion = version;
        }
    }

}
