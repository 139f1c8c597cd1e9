/*
 * Stand-in for Facebook Audience Network's AdSettings (com.facebook.android:audience-network-sdk). It keeps the test
 * devices and the data processing options it is given. The device's id hash is made once per app and stored under
 * "deviceIdHash" in the "FBAdPrefs" preferences; the device is in test mode while that hash is a test device, or while
 * test mode is set for all devices.
 */
package com.facebook.ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class AdSettings {

    public static final List<String> testDevices = Collections.synchronizedList(new ArrayList<String>());

    /** The last data processing options set, with their country and state (0 and 0: Facebook locates the user). */
    private static boolean testMode;

    public static String[] dataProcessingOptions;
    public static int dataProcessingCountry;
    public static int dataProcessingState;

    public static boolean isTestMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FBAdPrefs", 0);
        String deviceIdHash = prefs.getString("deviceIdHash", null);
        if (deviceIdHash == null) {
            deviceIdHash = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("deviceIdHash", deviceIdHash).apply();
        }
        return testMode || testDevices.contains(deviceIdHash);
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }

    public static void clearTestDevices() {
        testDevices.clear();
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        dataProcessingCountry = country;
        dataProcessingState = state;
    }
}
