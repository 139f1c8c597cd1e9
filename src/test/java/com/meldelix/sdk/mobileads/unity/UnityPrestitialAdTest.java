/*
 * Walks a prestitial ad through the states showIfAvailable handles on one slot. Nothing loaded
 * gives a skip. A load still in flight gives a failed display. A loaded ad is shown in an
 * InterstitialActivity and closed by its button. Precaching again within the slot's load interval
 * is skipped without a server request. The later checks depend on the earlier steps, so the order
 * matters.
 */
package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.FullScreenAdSteps.closeButton;
import static com.meldelix.sdk.mobileads.unity.FullScreenAdSteps.waitForEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.meldelix.sdk.mobileads.InterstitialActivity;
import com.meldelix.sdk.mobileads.PrestitialAd;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.LoadingWebView.class)
public class UnityPrestitialAdTest {

    private static final String SLOT = "prestitial_interval"; // load interval 10 s, no close delay

    @Test
    public void prestitialIsShownWhenAvailableAndSkippedWhenNot() throws Exception {
        UnityHost host = new UnityHost();
        host.start(UnityHost.APP_ID);
        host.waitFor("OnSessionStartSuccessful");
        UnityPlayer.messages.clear();

        PrestitialAd ad = host.call(() -> UnityHelper.createPrestitialAd(host.activity, SLOT));
        String id = String.valueOf(ad.hashCode());

        // nothing loaded or loading: skipped
        host.run(() -> UnityHelper.showIfAvailable(ad));
        assertEquals(id, host.waitFor("OnPrestitialAdSkipped"));

        // still loading: not shown, the failed-to-display message
        UnityPlayer.messages.clear();
        // Precache and show run in one host call, so the show finds the load still in flight.
        host.run(() -> {
            UnityHelper.precachePrestitialAd(ad);
            UnityHelper.showIfAvailable(ad);
        });
        assertEquals(id, host.waitFor("OnPrestitialAdFailedToDisplay"));
        // The load started above still completes after the failed display.
        assertEquals(id, host.waitFor("OnPrestitialAdLoaded"));
        assertTrue(host.call(() -> UnityHelper.isPrestitialAdAvailable(ad)));
        // No container activity has been started yet, so the one started next is index 0.
        assertTrue(host.started.isEmpty());

        // loaded: shown, then closed by the player
        host.run(() -> UnityHelper.showIfAvailable(ad));
        assertEquals(id, host.waitFor("OnPrestitialAdDisplayed"));
        Activity container = host.started.get(0).get();
        assertTrue(container instanceof InterstitialActivity);
        closeButton(container).performClick();
        assertEquals(id, host.waitFor("OnPrestitialAdDismissed"));
        // The server's events must include the failedAd from the show attempted during loading,
        // alongside the full display cycle.
        assertTrue(waitForEvent(host, SLOT, "dismissedAd").containsAll(Arrays.asList(
                "loadAd", "loadedAd", "failedAd", "displayedAd", "impression", "dismissedAd")));
        // A dismissed prestitial is no longer available.
        assertFalse(host.call(() -> UnityHelper.isPrestitialAdAvailable(ad)));

        // within the slot's load interval after a display, a precache is skipped without asking the server
        UnityPlayer.messages.clear();
        // Request count before the precache, compared after a second of running.
        int requests = Collections.frequency(host.server.getRequestedSlots(), SLOT);
        host.run(() -> UnityHelper.precachePrestitialAd(ad));
        assertEquals(id, host.waitFor("OnPrestitialAdSkipped"));
        // One second gives the SDK time to send a request before the count is compared.
        host.runFor(1000);
        assertEquals(requests, Collections.frequency(host.server.getRequestedSlots(), SLOT));
        assertFalse(host.call(() -> UnityHelper.isPrestitialAdAvailable(ad)));
    }
}
