/*
 * Checks that FacebookUtil.toogleTestMode flips Facebook's ad test mode. The first call turns it
 * on and sets, as the only test device, the hash stored under deviceIdHash in the FBAdPrefs
 * preferences. The second call turns it off.
 */
package com.beldevo.framework.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.ads.AdSettings;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FacebookUtilTest {

    @Test
    public void toogleTestModeSwitchesTestModeOnWithTheDeviceHashThenOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        FacebookUtil.toogleTestMode();
        // The hash is read after the toggle, from the preferences of the activity set as
        // UnityPlayer.currentActivity.
        String deviceIdHash = activity.getSharedPreferences("FBAdPrefs", 0).getString("deviceIdHash", null);
        assertEquals(Collections.singletonList(deviceIdHash), AdSettings.testDevices);
        assertTrue(AdSettings.isTestMode(activity));

        // Only the test-mode flag is checked after this second toggle, not the device list.
        FacebookUtil.toogleTestMode();
        assertFalse(AdSettings.isTestMode(activity));
    }
}
