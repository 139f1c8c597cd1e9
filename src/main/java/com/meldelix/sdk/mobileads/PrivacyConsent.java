package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to locally controlled GDPR and CCPA consent values and a way for access classes to update
 * and listen for changes to these values.
 *
 * GDPR values support the enums and methods defined by the MeldelixPrivacyPolicy interface and intended for use by access
 * classes.
 *
 */
public final class PrivacyConsent implements MeldelixPrivacyPolicy {
    public static final String GDPR_CONSENT = "gdprConsent";
    public static final String CCPA_CONSENT = "ccpaConsent";

    public static final String VERSION_KEY = "version";
    public static final String TIMESTAMP_KEY = "timestamp";
    public static final String SUBJECT_TO_GDPR = "isSubjectToGDPR";

    private static final String LOG_TAG = PrivacyConsent.class.getSimpleName();
    private static final String SHARED_PREFS = "zade_privacy_consent";
    private static final int GDPR_USER_OPT_OUT = 0;
    private static final int GDPR_USER_OPT_IN = 1;

    public static final String CONSENT_CHANGED_BROADCAST_ACTION = "com.meldelix.ads.consent.changed";

    public enum Status {
        Unknown(-1),
        No(0),
        Yes(1);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Eager singleton; every access class shares this one instance.
     */
    private static final PrivacyConsent mInstance = new PrivacyConsent();
    private Context mApplicationContext;
    private SharedPreferences mPrefs;
    private final Object mWriteLock = new Object();
    /**
     * Starts as Unknown (-1) until initialize() reads stored values.
     */
    private long mVersion = Status.Unknown.value;
    private long mTimestampMs;
    private boolean mPlayerCCPAOptOut = false;
    private long mUpdateCount;


    private PrivacyConsent() {}

    public static PrivacyConsent getInstance() {
        return mInstance;
    }

    /**
     * Intended to be called once when SDK initialization happens, loads persisted state necessary to correctly instantiate
     * instance
     *
     * @param context
     */
    public void initialize(Context context) {
        // Only the first call has any effect; contexts passed on later calls are ignored.
        if(mApplicationContext == null) {
            mApplicationContext = context.getApplicationContext();
            mPrefs = mApplicationContext.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            updatePropertiesFromStorage();
        }
    }

    /**
     * MeldelixPrivacyPolicy Implementation
     *
     */

    /**
     * Whether or not the player is subject to GDPR
     *
     * @return whether or not the player is subject to GDPR
     */
    @Override
    public boolean isSubjectToGDPR() {
        // Any stored version other than -1 means the player is treated as subject to GDPR.
        return mInstance.getStatus() != Status.Unknown;
    }

    /**
     * Whether or not the user has opted in for GDPR
     *
     * @return whether or not the user has opted in for GDPR
     */
    @Override
    public boolean isPlayerGDPRConsent() {
        return mInstance.getStatus() == Status.Yes;
    }

    /**
     * Whether or not the user has opted in for CCPA
     *
     * @return whether or not the user has opted in for CCPA
     */
    @Override
    public boolean isPlayerCCPAConsent() {
        // Consent is the inverse of the stored opt-out, so it defaults to true when no opt-out is
        // found.
        return !mPlayerCCPAOptOut;
    }

    /**
     * The timestamp at which GDPR consent was opted in/out
     *
     * @return the timestamp
     */
    @Override
    public long getGDPRTimestamp() {
        return mTimestampMs;
    }

    /**
     * Get the current status of the user's GDPR consent.
     *
     * @return GDPR Consent Status
     */
    public Status getStatus() {
        return getStatusFromVersion(mVersion);
    }

    /**
     * Unknown maps to 0, the same as an explicit No.
     */
    public int isConsentExplicitlyYesAsInt(){
        return isPlayerGDPRConsent() ? GDPR_USER_OPT_IN : GDPR_USER_OPT_OUT;
    }

    /**
     * Returns the consent version.
     *
     * @return consent version
     */
    public long getVersion() {
        return mVersion;
    }

    /**
     * Set the GDPR consent status from a JSON object.
     *
     * @param config JSON configuration object.
     */
    public void updateWithJson(JSONObject config) {
        synchronized (mWriteLock) {
            // A config without a version leaves every value untouched.
            if (!config.has(VERSION_KEY)) {
                return;
            }

            final long newVersion;
            try {
                newVersion = config.getLong(VERSION_KEY);

                // An Unknown version never replaces a known status.
                if (getStatusFromVersion(newVersion) == Status.Unknown && getStatus() != Status.Unknown) {
                    return;
                }

                final long originalVersion = mVersion;
                // A missing timestamp throws here, so the whole update is dropped and only logged.
                final long newTimestampAsLong = config.getLong(TIMESTAMP_KEY);
                final long finalVersion = newVersion;
                // Each update takes a number under the lock; a queued write that finds a newer
                // number has been superseded and does nothing.
                final long updateId = ++mUpdateCount;

                ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mWriteLock) {
                            if (updateId != mUpdateCount) {
                                return;
                            }
                            SharedPreferences.Editor editor = mPrefs.edit();
                            editor.putLong(VERSION_KEY, finalVersion);
                            editor.putLong(TIMESTAMP_KEY, newTimestampAsLong);
                            editor.apply();

                            // Unlike updateVersion, the in-memory values change only on the worker
                            // thread, read back after apply().
                            PrivacyConsent.getInstance().updatePropertiesFromStorage();
                        }

                        // Runs outside the lock, and only when the version actually changed.
                        if (finalVersion != originalVersion) {
                            broadcastChange();
                        }
                    }
                });
            } catch (JSONException e) {
                if (AdLog.isEnabled()) {
                    Log.e(LOG_TAG, "Failure parsing JSON for PrivacyConsent");
                }
            }
        }
    }

    /**
     * Update the version of the GDPR consent.
     *
     * @param version updated version
     */
    public void updateVersion(Long version) {
        // Null is treated as Unknown, which the next check drops when a status is already known.
        if (version == null) {
            version = (long) Status.Unknown.value;
        }

        if (getStatusFromVersion(version) == Status.Unknown && getStatus() != Status.Unknown) {
            return;
        }

        final long updateId;
        final long finalVersion = version;
        final long finalTimestamp;
        // The fields change at once so getters see the new version right away; storing it happens
        // later on the pool.
        synchronized (mWriteLock) {
            mVersion = version;
            mTimestampMs = System.currentTimeMillis();
            finalTimestamp = mTimestampMs;
            updateId = ++mUpdateCount;
        }

        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mWriteLock) {
                    if (updateId == mUpdateCount) {
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putLong(VERSION_KEY, finalVersion);
                        editor.putLong(TIMESTAMP_KEY, finalTimestamp);
                        editor.apply();
                    }
                }

                // The broadcast is sent even when the write was superseded or the version did not
                // change.
                broadcastChange();
            }
        });
    }

    /**
     * The stored entry is a JSON string whose "value" field holds the flag. A missing entry or a
     * parse error yields false.
     */
    protected boolean getPlayerCCPAOptOutStatusFromClientStorage(Context context) {
        String jsonValue = null;
        try {
            JSONObject json = AdEngineClientStorage.getSharedStorage(context).getValuesAsJSON();
            if(json != null) {
                jsonValue = json.getString("ccpa_is_player_opt_out");
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to retrieve client storage.", e);
        }

        if (jsonValue == null) {
            Log.d(LOG_TAG, "No ccpa_is_player_opt_out use default value.");
            return false;
        }

        boolean ccpaStatus=false;
        try {
            JSONObject ccpaObject = new JSONObject(jsonValue);
            ccpaStatus = ccpaObject.getBoolean("value");
        } catch (JSONException e) {
            Log.i(LOG_TAG, "Unable to read Player CCPA Opt Out value from AdEngineClientStorage",e);
        }
        Log.d(LOG_TAG, "Player CCPA Opt Out value is " + ccpaStatus);
        return ccpaStatus;
    }
    private void updatePropertiesFromStorage() {
        mVersion = mPrefs.getLong(VERSION_KEY, Status.Unknown.value);
        mTimestampMs = mPrefs.getLong(TIMESTAMP_KEY, 0);
        mPlayerCCPAOptOut = getPlayerCCPAOptOutStatusFromClientStorage(mApplicationContext);
    }

    private Status getStatusFromVersion(long version) {
        // The cast truncates, and every value except -1 and 0 counts as Yes. Version 2 gives Yes,
        // and 4294967295L becomes -1, so it gives Unknown.
        int v = (int) version;

        switch (v) {
            case -1:
                return Status.Unknown;
            case 0:
                return Status.No;
            default:
                return Status.Yes;
        }
    }

    private void broadcastChange() {
        // Nothing is broadcast before initialize() has run.
        if (mApplicationContext == null) {
            return;
        }

        Intent gdprChangedIntent = new Intent();
        gdprChangedIntent.setAction(CONSENT_CHANGED_BROADCAST_ACTION);
        // Receivers run on the calling thread, which here is the pool thread, before this returns.
        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcastSync(gdprChangedIntent);
    }

}
