/*
 * Switches Facebook Audience Network test mode on and off from the current Unity activity. The
 * first call caches the device id hash that the SDK stored in its preferences. Each call then
 * either adds that id as a test device or clears all test devices, and logs the mode the SDK
 * reports afterwards.
 */
package com.beldevo.framework.ads;

import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.ads.AdSettings;
import com.unity3d.player.UnityPlayer;

public class FacebookUtil {
    private static String TAG = "[Studio Facebook Test]";
    /**
     * Starts false, so the first toggle turns test mode on.
     */
    private static boolean mTestModeActive = false;
    private static String mTestDeviceId;

    public FacebookUtil() {
    }

    public static void toogleTestMode() {
        if(mTestDeviceId == null) {
            // Called for its side effect of storing the device id hash in the preferences read below
            AdSettings.isTestMode(UnityPlayer.currentActivity);
            SharedPreferences sharedPrefs = UnityPlayer.currentActivity.getSharedPreferences("FBAdPrefs", 0);
            mTestDeviceId = sharedPrefs.getString("deviceIdHash", (String)null);
        }

        if(!mTestModeActive) {
            AdSettings.addTestDevice(mTestDeviceId);
            mTestModeActive = true;
        } else {
            AdSettings.clearTestDevices();
            mTestModeActive = false;
        }

        if(AdSettings.isTestMode(UnityPlayer.currentActivity)) {
            Log.d(TAG, "Facebook in test mode now. " + mTestDeviceId);
        } else {
            Log.d(TAG, "Facebook is production mode now. " + mTestDeviceId);
        }

    }
}
