package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

/**
 * This class stores data related to ZAP sessions for retrieving later. It handles storing data such
 * as device id and anonymous user data.
 */
class ZapAnonymousAuthorizationStorage {

    private static final String LOG_TAG = ZapAnonymousAuthorizationStorage.class.getSimpleName();
    private static final String MELDELIX_DEVICE_ID = "meldelix_device_id";
    private static final String MELDELIX_API_DATA = "meldelix_api_data";
    private static final String MELDELIX_ANONYMOUS_USER = "meldelix_anonymous_user";

    private SharedPreferences mPrefs;
    private String mDeviceId;
    private String mAnonymousUserId;

    /**
     * Reads everything once at construction. The getters then serve cached fields and never go
     * back to preferences.
     */
    ZapAnonymousAuthorizationStorage(final Context context) {
        mPrefs = context.getSharedPreferences(MELDELIX_API_DATA, Context.MODE_PRIVATE);

        // A value stored under this key with a non-string type throws ClassCastException. It is
        // logged, the id stays null, and a new id replaces the stored value below.
        if (mPrefs.contains(MELDELIX_DEVICE_ID)) {
            try {
                mDeviceId = mPrefs.getString(MELDELIX_DEVICE_ID, null);
            } catch (ClassCastException e) {
                Log.e(LOG_TAG, "Exception reading deviceId from SharedPreferences", e);
            }
        }

        if (mDeviceId == null) {
            // A random UUID with its four dashes removed, leaving 32 lowercase hex characters.
            // Locale.US keeps lowercasing independent of the device locale.
            mDeviceId = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.US);
            storeDeviceId();
        }

        // If this read fails or the key is absent, the id stays null, and authorization registers
        // the device again.
        if (mPrefs.contains(MELDELIX_ANONYMOUS_USER)) {
            try {
                mAnonymousUserId = mPrefs.getString(MELDELIX_ANONYMOUS_USER, null);
            } catch (ClassCastException e) {
                Log.e(LOG_TAG, "Exception reading anonymousUserId from SharedPreferences", e);
            }
        }

    }

    /**
     * @return the anonymous user id associated with the session, or {@code null} if not known.
     */
    public String getAnonymousUserId() {
        return mAnonymousUserId;
    }

    /**
     * Note: if deviceid does not exist, one will be created locally and stored. It will be returned to the calling method.
     *
     * @return The device id associated with this session
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * Sets the anonymous user id and stores it to disk.
     *
     * @param anonymousUserId The anonymous user id to save.
     */
    public void setAnonymousUserId(final String anonymousUserId) {
        mAnonymousUserId = anonymousUserId;
        storeAnonymousUserId();
    }

    private void storeAnonymousUserId() {
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString(MELDELIX_ANONYMOUS_USER, mAnonymousUserId);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefsEditor.apply();

    }

    private void storeDeviceId() {
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString(MELDELIX_DEVICE_ID, mDeviceId);
        prefsEditor.apply();
    }
}
