/*
 * Drives interstitials through the Unity bridge on a started UnityHost in three phases, each with
 * its own slot: a slot the server lacks, a translucent creative, and a slot with no fill whose
 * loads are retried. Each phase creates, precaches and shows an ad through UnityHelper. It then
 * checks the messages sent to Unity, the activities or dialogs started, and the server's records.
 * UnityPlayer.messages is cleared between phases, so each phase's waits match only the messages
 * that phase produces.
 */
package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.FullScreenAdSteps.received;
import static com.meldelix.sdk.mobileads.unity.FullScreenAdSteps.waitForEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.InterstitialTranslucentDialog;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.LoadingWebView.class)
public class UnityInterstitialRulesTest {

    @Test
    public void unavailableShowTranslucentCreativeAndLoadRetryBackoff() throws Exception {
        UnityHost host = new UnityHost();
        host.start(UnityHost.APP_ID);
        host.waitFor("OnSessionStartSuccessful");

        // a slot the server does not have fails to load; showing it then fails to display
        InterstitialAd missing = host.call(() -> UnityHelper.createInterstitialAd(host.activity, "interstitial_missing"));
        // Unity messages identify an ad by its hashCode as a string, with extra parts joined by
        // ":", as in "<id>:shop" below.
        String id = String.valueOf(missing.hashCode());
        host.run(() -> UnityHelper.precacheInterstitialAd(missing));
        assertEquals(id, host.waitFor("OnInterstitialAdFailedToLoad"));
        host.run(() -> UnityHelper.showInterstitialAd(missing, "shop"));
        assertEquals(id + ":shop", host.waitFor("OnInterstitialAdFailedToDisplay"));
        // A failed show must start no ad activity.
        assertTrue(host.started.isEmpty());
        // Once the failedAd event for the slot arrives, the returned list must include the load
        // failure, the show attempt, the failure itself and the unfulfilled report.
        assertTrue(waitForEvent(host, "interstitial_missing", "failedAd").containsAll(
                Arrays.asList("failedLoadAd", "attemptAd", "failedAd", "unfulfilled")));

        // a translucent creative is shown in a dialog over the game, not in an activity of its own
        UnityPlayer.messages.clear();
        InterstitialAd translucent =
                host.call(() -> UnityHelper.createInterstitialAd(host.activity, "interstitial_translucent"));
        host.run(() -> UnityHelper.precacheInterstitialAd(translucent));
        host.waitFor("OnInterstitialAdLoaded");
        host.run(() -> UnityHelper.showInterstitialAd(translucent, "map"));
        assertEquals(translucent.hashCode() + ":map", host.waitFor("OnInterstitialAdDisplayed"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof InterstitialTranslucentDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog replaces the container activity, so the started list stays empty.
        assertTrue(host.started.isEmpty());

        // the server has no ad but asks for retries: loads again after 1, 2 then 4 s, no later than its 9 s load
        // timeout allows (not after 8 more), and only then the load fails
        UnityPlayer.messages.clear();
        InterstitialAd noFill = host.call(() -> UnityHelper.createInterstitialAd(host.activity, "interstitial_no_fill"));
        host.run(() -> UnityHelper.precacheInterstitialAd(noFill));
        // With waits of 1, 2 and 4 s, the loads go out at 0, 1, 3 and 7 s, so by 6.5 s at most
        // three requests have been made and no failure has been reported.
        host.runFor(6500);
        assertTrue(requests(host, "interstitial_no_fill") <= 3);
        assertEquals(0, received("OnInterstitialAdFailedToLoad"));
        // The next wait of 8 s would put a fifth load at 15 s, past the 9 s timeout, so the
        // failure comes after the fourth request.
        assertEquals(String.valueOf(noFill.hashCode()), host.waitFor("OnInterstitialAdFailedToLoad"));
        host.runFor(2000);
        // Two more seconds bring no fifth request.
        assertEquals(4, requests(host, "interstitial_no_fill"));
        // The failure is reported exactly once.
        assertEquals(1, received("OnInterstitialAdFailedToLoad"));
        assertFalse(host.call(() -> UnityHelper.isInterstitialAdAvailable(noFill)));
    }

    /**
     * Counts how often the server was asked for the slot; the requested-slots list keeps repeats,
     * so each retry counts.
     */
    private static int requests(UnityHost host, String slot) {
        return Collections.frequency(host.server.getRequestedSlots(), slot);
    }
}
