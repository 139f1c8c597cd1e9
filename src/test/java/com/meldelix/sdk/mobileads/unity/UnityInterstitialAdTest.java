/*
 * Runs an interstitial for slot interstitial_offer through UnityHelper. The ad is unavailable
 * until precached and available once loaded. Its offer image and branded HUD icon come from the
 * line item's 64x64 asset. Shown with placement level_end, it starts an InterstitialActivity whose
 * close button stays hidden and ignores taps for the slot's close delay. A tap after the delay
 * dismisses the ad and destroys the activity, and the server's event types for the slot are then
 * checked. The ad is unavailable after dismissal, and also after a fresh load followed by
 * destroyInterstitialAd.
 */
package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.FullScreenAdSteps.closeButton;
import static com.meldelix.sdk.mobileads.unity.FullScreenAdSteps.waitForEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.InterstitialActivity;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.LoadingWebView.class)
public class UnityInterstitialAdTest {

    private static final String SLOT = "interstitial_offer"; // close delay 3 s, a branded asset

    @Test
    public void interstitialIsLoadedShownClosableAfterItsCloseDelayAndDismissed() throws Exception {
        UnityHost host = new UnityHost();
        host.start(UnityHost.APP_ID);
        host.waitFor("OnSessionStartSuccessful");

        InterstitialAd ad = host.call(() -> UnityHelper.createInterstitialAd(host.activity, SLOT));
        String id = String.valueOf(ad.hashCode());
        // The ad was only created, not precached, so nothing is available yet.
        assertFalse(host.call(() -> UnityHelper.isInterstitialAdAvailable(ad)));
        host.run(() -> UnityHelper.precacheInterstitialAd(ad));
        assertEquals(id, host.waitFor("OnInterstitialAdLoaded"));
        assertTrue(host.call(() -> UnityHelper.isInterstitialAdAvailable(ad)));

        // the offer image and the HUD icon are the line item's branded asset
        String icon = host.server.getBaseUrl() + "creatives/64x64.png";
        assertEquals(icon, host.call(() -> UnityHelper.getOfferImageURL(ad)));
        // getBrandedHudIcon returns a JSON string holding url, title and subtext.
        JSONObject hud = new JSONObject(host.call(() -> UnityHelper.getBrandedHudIcon(ad)));
        assertEquals(icon, hud.getString("url"));
        assertEquals("Meldelix Farm", hud.getString("title"));
        assertEquals("Play now", hud.getString("subtext"));

        host.run(() -> UnityHelper.showInterstitialAd(ad, "level_end"));
        // The displayed message joins the ad hash and the placement passed to showInterstitialAd.
        assertEquals(id + ":level_end", host.waitFor("OnInterstitialAdDisplayed"));
        // Each test builds a new host, so the first started activity is this ad's container.
        Activity container = host.started.get(0).get();
        assertTrue(container instanceof InterstitialActivity);
        View close = closeButton(container);
        // The creative WebView is the first child of the close button's parent.
        WebView creative = (WebView) ((ViewGroup) close.getParent()).getChildAt(0);
        assertTrue(shadowOf(creative).getLastLoadDataWithBaseURL().data.contains("creatives/320x480.png"));

        // the close button appears after the slot's close delay; before that a tap does not close the ad
        assertNotEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // The 2000 ms here and the 1100 ms below total 3100 ms, which brackets the 3 s close
        // delay: hidden at 2 s, visible just after 3 s.
        host.runFor(2000);
        assertNotEquals(View.VISIBLE, close.getVisibility());
        assertFalse(container.isFinishing());
        host.runFor(1100);
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        // The dismissal message is the hash, a 0 field and the placement.
        assertEquals(id + ":0:level_end", host.waitFor("OnInterstitialAdDismissed"));
        // The host's runActivities destroys finishing activities while waitFor runs the clock.
        assertTrue(container.isDestroyed());
        // containsAll checks only that these types occur, not their order or how often.
        assertTrue(waitForEvent(host, SLOT, "dismissedAd").containsAll(Arrays.asList(
                "loadAd", "loadedAd", "attemptAd", "showLineItem", "displayedAd", "impression", "impression_surfaced",
                "dismissedAd")));
        assertFalse(host.call(() -> UnityHelper.isInterstitialAdAvailable(ad)));

        // a loaded ad that is destroyed is no longer available
        UnityPlayer.messages.clear();
        // The messages were cleared above so that waitFor sees this new load, not the first
        // OnInterstitialAdLoaded.
        host.run(() -> UnityHelper.precacheInterstitialAd(ad));
        assertEquals(id, host.waitFor("OnInterstitialAdLoaded"));
        host.run(() -> UnityHelper.destroyInterstitialAd(ad));
        assertFalse(host.call(() -> UnityHelper.isInterstitialAdAvailable(ad)));
    }
}
