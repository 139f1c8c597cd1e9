/*
 * Checks a parallel interstitial built from the game's Java side on two slots, with a
 * UnityInterstitialAdDelegate turning its callbacks into Unity messages. Showing before any load
 * fails. After a precache both slots load, and the show picks interstitial_high_cpm. Once that ad
 * is dismissed the other slot stays loaded, and a new precache requests only the shown slot. Two
 * more shows then use up both slots, and the third clientAuctionResult event names
 * interstitial_image as winner with no runner-up fields.
 */
package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.FullScreenAdSteps.closeButton;
import static com.meldelix.sdk.mobileads.unity.FullScreenAdSteps.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fasterxml.jackson.databind.JsonNode;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.stream.Collectors;

/** The parallel interstitial has no Unity entry: the game's Java side calls the SDK, from its own thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.LoadingWebView.class)
public class ParallelInterstitialAdTest {

    @Test
    public void parallelInterstitialShowsTheSlotWithTheBestRevenue() throws Exception {
        UnityHost host = new UnityHost();
        host.start(UnityHost.APP_ID);
        host.waitFor("OnSessionStartSuccessful");
        // Earlier session messages are cleared so that the received counts below start from zero.
        UnityPlayer.messages.clear();

        // interstitial_image: priority 1, no CPM; interstitial_high_cpm: priority 2, CPM 5
        InterstitialAd ad = host.call(() -> {
            InterstitialAd parallel =
                    MeldelixAdsManager.createInterstitialAd(host.activity, "interstitial_image", "interstitial_high_cpm");
            parallel.setDelegate(new UnityInterstitialAdDelegate(parallel, "MeldelixMobileAdsObject"));
            return parallel;
        });
        String id = String.valueOf(ad.hashCode());

        // nothing loaded yet: the failed-to-display message
        host.run(() -> ad.show("early"));
        // The failed-to-display message carries the ad's id and the surface name passed to show.
        assertEquals(id + ":early", host.waitFor("OnInterstitialAdFailedToDisplay"));

        // both slots load
        host.run(() -> ad.precache());
        // Each slot sends its own loaded message, so the wait is for two. The next line then rules
        // out a third.
        host.waitUntil(() -> received("OnInterstitialAdLoaded") >= 2);
        assertEquals(2, received("OnInterstitialAdLoaded"));
        assertTrue(ad.isAvailable());

        host.run(() -> ad.show("level_end"));
        assertEquals(id + ":level_end", host.waitFor("OnInterstitialAdDisplayed"));
        // The impression details name the slot that was displayed, which must be the CPM slot
        // rather than the one with priority 1.
        assertTrue(host.call(() -> UnityHelper.getLastFullScreenImpressionDetails(host.activity))
                .contains("\"slotName\":\"interstitial_high_cpm\""));

        // This show opened the first container started in the test, and its close button is looked
        // up there.
        Activity container = host.started.get(0).get();
        host.runFor(3100); // the close delay
        closeButton(container).performClick();
        assertEquals(id + ":0:level_end", host.waitFor("OnInterstitialAdDismissed"));

        // the other slot is still loaded; precaching again loads only the slot that was shown
        assertTrue(ad.isAvailable());
        UnityPlayer.messages.clear();
        // The requests made so far are counted, so only those made by this precache are compared.
        // Non-interstitial slots are filtered out.
        int requests = host.server.getRequestedSlots().size();
        host.run(() -> ad.precache());
        assertEquals(id, host.waitFor("OnInterstitialAdLoaded"));
        assertEquals(Arrays.asList("interstitial_high_cpm"),
                host.server.getRequestedSlots().subList(requests, host.server.getRequestedSlots().size()).stream()
                        .filter(slot -> slot.startsWith("interstitial")).collect(Collectors.toList()));

        // both loaded again: the best is shown, then the last loaded slot alone, whose auction result has no runner-up
        for (String surface : Arrays.asList("second", "lone")) {
            // Clearing the messages each round keeps those of the previous show from counting.
            UnityPlayer.messages.clear();
            host.run(() -> ad.show(surface));
            host.waitFor("OnInterstitialAdDisplayed");
            // The newest started container is the one this show opened.
            container = host.started.get(host.started.size() - 1).get();
            host.runFor(3100);
            closeButton(container).performClick();
            host.waitFor("OnInterstitialAdDismissed");
        }
        // The level_end, second and lone shows each produce one auction result, so the third event
        // belongs to the lone show.
        assertTrue(host.waitUntil(() -> host.events("clientAuctionResult").size() == 3));
        JsonNode lone = host.events("clientAuctionResult").get(2);
        assertEquals("interstitial_image", lone.path("winningAdSlotName").asText());
        // Only one slot was loaded for the lone show, so neither runner-up field may appear.
        assertFalse(lone.has("secondAdSlotName") || lone.has("secondBid"));
    }
}
