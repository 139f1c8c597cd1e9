/*
 * Checks the memory threshold for full-screen ads. A shadow of ActivityManager gives the device
 * 400 MB available and a 100 MB low-memory reserve, so 300 MB is free for ads. The memory flags
 * and a 500 MB threshold are set before the SDK starts. The test waits until the configuration
 * turns the feature on, and the first show is refused. After the threshold drops to 200 MB, the
 * same ad is loaded and shown again and is displayed.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The game's memory threshold: with the memory features on in its configuration (app 1302), a full-screen ad is refused
 * while the device's free memory is under the threshold the game set, and shown once it is above it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UnityHost.LoadingWebView.class, UnityMemoryThresholdTest.DeviceMemory.class})
public class UnityMemoryThresholdTest {

    private static final String MEMORY_APP_ID = "1302";
    // MB is a long, so products such as 2048 * MB (2^31 bytes) are computed in long and do not
    // overflow int.
    private static final long MB = 1024 * 1024;

    /** The device's part Robolectric lacks: the memory use of the app's processes. */
    @Implements(ActivityManager.class)
    public static class DeviceMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // Returns one fresh Debug.MemoryInfo per pid, in the same order; an empty pids array
            // gives an empty result.
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
            }
            return infos;
        }
    }

    @Test
    public void theMemoryThresholdRefusesAnAdWhileFreeMemoryIsUnderIt() throws Exception {
        UnityHost host = new UnityHost();
        // 400 MB available, of which the last 100 MB is the system's low-memory reserve: 300 MB free for ads
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 400 * MB;
        memory.threshold = 100 * MB;
        memory.totalMem = 2048 * MB;
        ((DeviceMemory) Shadow.extract(host.activity.getSystemService(Context.ACTIVITY_SERVICE))).setMemoryInfo(memory);

        final ZadeContext zadeContext = new ZadeContext.ZadeContextBuilder(new UserContext()).build();
        // The logging and threshold settings run in the same host call as start, ahead of it.
        host.run(() -> {
            UnityHelper.enableLog(true);
            UnityHelper.enableMemoryLog(true);
            UnityHelper.enableMemoryThreshold(true);
            // 500 MB is above the 300 MB free, so the first show must be refused.
            UnityHelper.setMemoryThresholdValue(500);
            UnityHelper.start(host.activity, zadeContext, ZapAnonymousAuthorization.getSharedInstance(MEMORY_APP_ID),
                    MEMORY_APP_ID, 7, new ClientConfigOptions(), "2022.3.10f1", "1.4.0");
        });
        host.waitFor("OnSessionStartSuccessful");
        // the configuration comes some seconds after the start
        assertTrue(host.waitUntil(() -> MeldelixAdsManager.memoryFeatureEnabled));

        InterstitialAd interstitial = host.call(() -> UnityHelper.createInterstitialAd(host.activity, "interstitial_image"));
        showWhenLoaded(host, interstitial);
        // The refusal message is the ad's id, then "SHOW", then the placement.
        assertEquals(interstitial.hashCode() + ":SHOW:shop", host.waitFor("OnInterstitialAdFailedMemoryThreshold"));

        // Clears while holding the list's monitor, so the clear does not interleave with code that
        // appends to the list under the same lock.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        // 200 MB is under the 300 MB free, so the next show passes; the call is made directly, not
        // through host.run.
        UnityHelper.setMemoryThresholdValue(200);
        // The same ad object is precached again before the second show.
        showWhenLoaded(host, interstitial);
        assertEquals(interstitial.hashCode() + ":shop", host.waitFor("OnInterstitialAdDisplayed"));
    }

    // Precaches, waits for the loaded message, then shows on placement "shop"; the caller waits
    // for the outcome.
    private static void showWhenLoaded(UnityHost host, InterstitialAd interstitial) {
        host.run(() -> UnityHelper.precacheInterstitialAd(interstitial));
        host.waitFor("OnInterstitialAdLoaded");
        host.run(() -> UnityHelper.showInterstitialAd(interstitial, "shop"));
    }
}
