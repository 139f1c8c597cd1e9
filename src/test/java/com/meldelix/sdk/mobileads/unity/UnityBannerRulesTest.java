package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;
import com.meldelix.sdk.mobileads.BannerView;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** The rules banners rest on: rotation to the next line item, and falling through line items the mediator fails. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.LoadingWebView.class)
public class UnityBannerRulesTest {

    @Test
    public void bannerRotatesAfterItsIntervalAndFallsThroughFailedGamLineItems() throws Exception {
        UnityHost host = new UnityHost();
        host.start(UnityHost.APP_ID);
        host.waitFor("OnSessionStartSuccessful");

        // banner_rotation: rotationInterval 10 s; its first line item may be seen once (impressionCap 1)
        BannerView banner = UnityBannerTest.show(host, "banner_rotation");
        assertTrue(UnityBannerTest.waitFor(host, "OnBannerAdDisplayed", banner));
        // After 4 s the slot has still been requested only once, so rotation does not request the
        // slot again.
        host.runFor(4000);
        assertEquals(1, Collections.frequency(host.server.getRequestedSlots(), "banner_rotation"));
        String displayed = "MeldelixMobileAdsObject.OnBannerAdDisplayed " + banner.hashCode();
        // Polls in 20 ms steps, at most 500 × 20 = 10 s, stopping at the second display. With the
        // 4 s before, that is at most 14 s.
        for (int i = 0; i < 500 && Collections.frequency(UnityPlayer.messages, displayed) < 2; i++) {
            host.runFor(20);
        }
        assertEquals(2, Collections.frequency(UnityPlayer.messages, displayed)); // within 14 s
        // Rotation moves to 109002 because 109001 is capped at one impression.
        assertEquals(Arrays.asList(109001L, 109002L), displayedLineItems(host, "banner_rotation", 2));

        // banner_gam_fallthrough: a gam line item without an ad unit, one whose ad unit GAM refuses, then an image
        BannerView fallthrough = UnityBannerTest.show(host, "banner_gam_fallthrough");
        assertTrue(UnityBannerTest.waitFor(host, "OnBannerAdDisplayed", fallthrough));
        // The banner finally shown is the image in a WebView, not a GAM view.
        assertTrue(fallthrough.getChildAt(0) instanceof WebView);
        assertEquals(Collections.singletonList(109005L), displayedLineItems(host, "banner_gam_fallthrough", 1));
        List<String> failures = new ArrayList<>();
        for (JsonNode e : host.events("failedLoadLineItem")) {
            if (e.path("adSlotName").asText().equals("banner_gam_fallthrough")) {
                failures.add(e.path("lineItemId").asLong() + " " + e.path("cause").asText());
            }
        }
        // Order matters. 109003, which has no ad unit, fails as INVALID_CONTENT. 109004 fails with
        // GAM's own refusal, passed on after PROVIDER_FAILED.
        assertEquals(Arrays.asList("109003 INVALID_CONTENT",
                "109004 PROVIDER_FAILED:Invalid request: meldelix-banner is not an ad unit path"), failures);
        host.server.stop();
    }

    /** The line items of the slot's displayedAd events on the server, once it has count of them (or gives up). */
    private static List<Long> displayedLineItems(UnityHost host, String slot, int count) {
        // The events are queried again on every get(), so the wait sees new arrivals.
        Supplier<List<Long>> lineItems = () -> host.events("displayedAd").stream()
                .filter(e -> e.path("adSlotName").asText().equals(slot))
                .map(e -> e.path("lineItemId").asLong()).collect(Collectors.toList());
        host.waitUntil(() -> lineItems.get().size() >= count);
        return lineItems.get();
    }
}
