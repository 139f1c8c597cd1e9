package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.FullScreenAdSteps.waitForEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.chartboost.heliumsdk.HeliumSdk;
import com.facebook.ads.AdSettings;
import com.fasterxml.jackson.databind.JsonNode;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * A game that sets Helium as its mediator before the start, with the networks' test mode on (app 1301 of the server's
 * inventory: its zade_mediator assignment carries Helium's app id and signature, and leaves the choice of the mediator
 * to the game's default one).
 */
@RunWith(RobolectricTestRunner.class)
public class HeliumInterstitialAdTest {

    private static final String SLOT = "interstitial_helium"; // one line item of provider helium

    @Test
    public void heliumLineItemLoadsAndShowsThroughTheHeliumSdk() throws Exception {
        UnityHost host = new UnityHost();
        ZadeContext zadeContext = new ZadeContext.ZadeContextBuilder(new UserContext()).build();
        ClientConfigOptions options = new ClientConfigOptions();
        // Checked below through Facebook's AdSettings test mode.
        options.setNetworksTestModeEnabled(true);
        host.run(() -> {
            // Set before start, because app 1301 leaves the choice of mediator to the game's
            // default.
            UnityHelper.setDefaultMediator("helium");
            UnityHelper.start(host.activity, zadeContext, ZapAnonymousAuthorization.getSharedInstance("1301"), "1301", 7,
                    options, "2022.3.10f1", "1.4.0");
        });
        // The payload is the provider, a colon, then the mediator's message.
        assertEquals("helium:Mediator initialized.", host.waitFor("OnMediatorSdkInitializationFinished"));
        assertTrue(MeldelixAdsManager.isHelium());
        assertTrue(HeliumSdk.isStarted());
        assertTrue(AdSettings.isTestMode(host.activity));

        InterstitialAd ad = host.call(() -> UnityHelper.createInterstitialAd(host.activity, SLOT));
        // Unity identifies an ad by its hashCode in every message payload.
        String id = String.valueOf(ad.hashCode());
        host.run(() -> UnityHelper.precacheInterstitialAd(ad));
        assertEquals(id, host.waitFor("OnInterstitialAdLoaded"));
        assertTrue(host.call(() -> UnityHelper.isInterstitialAdAvailable(ad)));

        // Helium shows the ad itself (no container of the SDK) and tells when it is closed
        host.run(() -> UnityHelper.showInterstitialAd(ad, "level_end"));
        assertEquals(id + ":level_end", host.waitFor("OnInterstitialAdDisplayed"));
        // The payload is the ad id, 0 and the surface, separated by colons.
        assertEquals(id + ":0:level_end", host.waitFor("OnInterstitialAdDismissed"));
        // No activity was started, so the SDK opened no container of its own.
        assertTrue(host.started.isEmpty());

        // dismissedAd may arrive only with the next batch, so the test waits for it. It then
        // checks that the whole sequence reached the server.
        assertTrue(waitForEvent(host, SLOT, "dismissedAd").containsAll(
                Arrays.asList("loadedAd", "loadedAdDetails", "displayedAd", "impression", "dismissedAd")));
        JsonNode loaded = host.event("loadedAdDetails", SLOT);
        // loaded by the Helium interstitial adapter ("I12"), from the partner network that won Helium's auction
        assertEquals("helium", loaded.path("providerId").asText());
        // networkType is an H-prefixed word, then ":I12" for the Helium interstitial adapter.
        assertTrue(loaded.path("networkType").asText().matches("H\\w+:I12"));
    }
}
