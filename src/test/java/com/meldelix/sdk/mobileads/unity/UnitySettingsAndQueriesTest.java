/*
 * Exercises settings calls and queries from Unity in one started session. The test checks the
 * first track call, then runs three steps in a fixed order on the shared host. The impression step
 * checks the banner and full-screen details and the revenue message. The targeting step sets the
 * context, app load id and environment, then reads them back from the selectAds request. The last
 * step pauses and resumes. The banner details are read again after the full-screen ad to show they
 * are kept apart.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.ironsource.mediationsdk.IronSource;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The game's queries and settings calls and the SDK's lifecycle, as Unity makes them after the start: track calls, the
 * last impression details and revenue data, the ad engine's context and environment, pause and resume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.LoadingWebView.class)
public class UnitySettingsAndQueriesTest {

    /**
     * Set by the test method and used by its three steps.
     */
    private UnityHost host;

    @Test
    public void queriesSettingsAndLifecycleFromUnity() throws Exception {
        host = new UnityHost();
        host.start(UnityHost.APP_ID);
        host.waitFor("OnSessionStartSuccessful");
        // the SDK's track calls reach the game's analytics; the first: no Amazon prebid configuration was given
        JSONObject trackCall = new JSONObject(host.waitFor("OnTrackCall"));
        // The first track call reports the missing prebid configuration under counter
        // "ads_prebid".
        assertEquals("ads_prebid", trackCall.getString("counter"));
        assertEquals("zade: config-data missing", trackCall.getString("class"));

        // The steps share the host, the session and its messages, so they run in this order.
        lastImpressionDetailsAfterABannerAndAFullScreenAd();
        targetingParameterAppLoadIdAndEnvironmentReachSelectAds();
        pauseAndResumeTheServicesAndTheMediationNetwork();
    }

    private void lastImpressionDetailsAfterABannerAndAFullScreenAd() throws Exception {
        // Before any banner has been displayed, the details are an empty string, not JSON.
        assertEquals("", UnityHelper.getLastBannerImpressionDetails(host.activity));

        UnityBannerTest.show(host, "banner_gam");
        host.waitFor("OnBannerAdDisplayed");
        JSONObject details = new JSONObject(UnityHelper.getLastBannerImpressionDetails(host.activity));
        assertEquals("banner_gam", details.getString("slotName"));
        assertEquals("gam", details.getString("providerId"));
        // The details carry the same impressionId as the impression event the server received for
        // the slot.
        assertEquals(host.event("impression", "banner_gam").path("impressionId").asText(),
                details.getString("impressionId"));

        // the network's paid event: its impression-level revenue reaches Unity
        JSONObject ilrd = new JSONObject(host.waitFor("OnImpressionDataTracked"));
        // impressionDetails and revenueDetails arrive as JSON strings inside the message and are
        // parsed again; the impression is the banner's one.
        assertEquals(details.getString("impressionId"),
                new JSONObject(ilrd.getString("impressionDetails")).getString("impressionId"));
        // The revenue is compared as a double, with a 1e-9 tolerance.
        assertEquals(0.001, new JSONObject(ilrd.getString("revenueDetails")).getDouble("revenue"), 1e-9);

        InterstitialAd interstitial = host.call(() -> UnityHelper.createInterstitialAd(host.activity, "interstitial_image"));
        host.run(() -> UnityHelper.precacheInterstitialAd(interstitial));
        host.waitFor("OnInterstitialAdLoaded");
        host.run(() -> UnityHelper.showInterstitialAd(interstitial, "shop"));
        host.waitFor("OnInterstitialAdDisplayed");
        details = new JSONObject(UnityHelper.getLastFullScreenImpressionDetails(host.activity));
        assertEquals("interstitial_image", details.getString("slotName"));
        assertEquals(host.event("impression", "interstitial_image").path("impressionId").asText(),
                details.getString("impressionId"));
        // The full-screen impression leaves the last banner details unchanged.
        assertEquals("banner_gam", new JSONObject(UnityHelper.getLastBannerImpressionDetails(host.activity)).getString("slotName"));
    }

    private void targetingParameterAppLoadIdAndEnvironmentReachSelectAds() {
        // The parameter is added to the user context the manager holds, which later ad requests
        // read.
        UnityHelper.addCustomTargetingParameterToUserContext(MeldelixAdsManager.getZadeContext().getUserContext(),
                "custom.level", "12");
        assertEquals(ZadeAppLoadId.ValidationResult.valid, UnityHelper.setZadeAppLoadId(1234L));
        // An invalid id is rejected and leaves 1234 in place, as the request checked below shows.
        assertEquals(ZadeAppLoadId.ValidationResult.invalid, UnityHelper.setZadeAppLoadId(Long.MIN_VALUE));
        // Under "staging", ad selection goes to the adEngine-staging/selectAds path, which is what
        // the wait below looks for.
        UnityHelper.setEnvironment("staging");

        InterstitialAd interstitial = host.call(() -> UnityHelper.createInterstitialAd(host.activity, "interstitial_image"));
        host.run(() -> UnityHelper.precacheInterstitialAd(interstitial));
        assertTrue(host.waitUntil(() -> host.server.getLastRequest("adEngine-staging/selectAds") != null));
        JsonNode selectAds = host.server.getLastRequest("adEngine-staging/selectAds");
        assertEquals("interstitial_image", selectAds.path("adSlotNames").path(0).asText());
        // The custom parameter appears in the request's context under its dotted key as given.
        assertEquals("12", selectAds.path("context").path("custom.level").asText());
        assertEquals(1234L, selectAds.path("misc").path("appLoadId").asLong());
        // Puts the environment back to production before the pause step.
        UnityHelper.setEnvironment("production");
    }

    private void pauseAndResumeTheServicesAndTheMediationNetwork() {
        assertFalse(UnityHelper.isPaused());
        host.run(() -> UnityHelper.pause(host.activity));
        host.runFor(20); // Unity's call returns at once; the SDK pauses on the UI thread
        assertTrue(UnityHelper.isPaused());
        // Pausing also pauses the mediation network with the same activity; resuming clears it to
        // null.
        assertSame(host.activity, IronSource.pausedActivity);

        host.run(() -> UnityHelper.resume(host.activity));
        host.runFor(20);
        assertFalse(UnityHelper.isPaused());
        assertNull(IronSource.pausedActivity);
    }
}
