package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Method;

/**
 * Passes the SDK's privacy and test settings to Facebook's AdSettings when the game includes Facebook.
 */
public class MeldelixFacebookMediator {
    private static final String LOG_TAG = MeldelixFacebookMediator.class.getSimpleName();

    static final String FACEBOOK_AD_SETTINGS_CLASS_NAME = "com.facebook.ads.AdSettings";
    static final String FACEBOOK_SET_DATA_PROCESSING_OPTIONS_METHOD_NAME = "setDataProcessingOptions";
    static final String FACEBOOK_IS_TEST_MODE_METHOD_NAME = "isTestMode";
    static final String FACEBOOK_ADD_TEST_DEVICE_METHOD_NAME = "addTestDevice";
    static final String FACEBOOK_CLEAR_TEST_DEVICES_METHOD_NAME = "clearTestDevices";
    private static final String FACEBOOK_PREFERENCES = "FBAdPrefs";
    private static final String FACEBOOK_DEVICE_ID_HASH_KEY = "deviceIdHash";

    /* Facebook's Limited Data Use option; country and state 0 let Facebook geolocate the player. */
    private static final String LIMITED_DATA_USE = "LDU";
    private static final int GEOLOCATED = 0;

    /**
     * Turns Facebook's Limited Data Use on for a player who has not consented under CCPA, off otherwise.
     */
    public static void toggleCCPAStatus(boolean isLimitedDataUse) {
        try {
            final Class<?> adSettingsClass = Class.forName(FACEBOOK_AD_SETTINGS_CLASS_NAME);
            if (isLimitedDataUse) {
                final Method setDataProcessingOptionsMethod = adSettingsClass.getMethod(
                        FACEBOOK_SET_DATA_PROCESSING_OPTIONS_METHOD_NAME, String[].class, int.class, int.class);
                setDataProcessingOptionsMethod.invoke(null, new String[]{LIMITED_DATA_USE}, GEOLOCATED, GEOLOCATED);
            } else {
                final Method setDataProcessingOptionsMethod = adSettingsClass.getMethod(
                        FACEBOOK_SET_DATA_PROCESSING_OPTIONS_METHOD_NAME, String[].class);
                setDataProcessingOptionsMethod.invoke(null, (Object) new String[]{});
            }
        } catch (Exception e) {
            if (AdLog.isEnabled())
                AdLog.e(LOG_TAG, "Failed to set Facebook CCPA status " + e);
        }
    }

    /**
     * Turns Facebook's test mode on (this device becomes a test device, named by the id hash Facebook keeps for it)
     * or off.
     */
    public static void toggleFacebookTestMode(Context context, boolean isEnabled) {
        try {
            final Class<?> adSettingsClass = Class.forName(FACEBOOK_AD_SETTINGS_CLASS_NAME);
            if (isEnabled) {
                // isTestMode stores the device's id hash in Facebook's preferences
                adSettingsClass.getMethod(FACEBOOK_IS_TEST_MODE_METHOD_NAME, Context.class).invoke(null, context);
                final String deviceIdHash = context.getSharedPreferences(FACEBOOK_PREFERENCES, Context.MODE_PRIVATE)
                        .getString(FACEBOOK_DEVICE_ID_HASH_KEY, null);
                adSettingsClass.getMethod(FACEBOOK_ADD_TEST_DEVICE_METHOD_NAME, String.class).invoke(null, deviceIdHash);
            } else {
                adSettingsClass.getMethod(FACEBOOK_CLEAR_TEST_DEVICES_METHOD_NAME).invoke(null);
            }
        } catch (Exception e) {
            if (AdLog.isEnabled())
                AdLog.e(LOG_TAG, "Failed to set Facebook test mode " + e);
        }
    }
}
