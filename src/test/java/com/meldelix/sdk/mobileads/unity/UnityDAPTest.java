/*
 * Shows a DAP for slot dap_main on surface lobby the way Unity does, and checks that the icon
 * loads and displays. It also checks that a full-screen ad is preloaded from the
 * interstitial_image slot and that the server records the surface name. A tap on the icon's link
 * starts the SDK's InterstitialActivity, which the host builds. After the close delay, a back
 * press dismisses it. Hiding and destroying the DAP then detach its view.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;
import com.meldelix.sdk.mobileads.DAPView;
import com.meldelix.sdk.mobileads.InterstitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A DAP as Unity shows it: its icon, and the full-screen ad (DAP_WITH_FULLSCREEN_AD) a click on the icon opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.LoadingWebView.class)
public class UnityDAPTest {

    @Test
    public void dapIconIsDisplayedAndItsClickShowsTheFullScreenAd() throws Exception {
        UnityHost host = new UnityHost();
        host.start(UnityHost.APP_ID);
        host.waitFor("OnSessionStartSuccessful");

        // Arguments are slot, surface name, and icon width and height. showDAP places the icon at
        // x 0, y 100.
        DAPView dap = host.call(() -> UnityHelper.createDAPView(host.activity, "dap_main", "lobby", 64, 64));
        host.run(() -> UnityHelper.showDAP(host.activity, dap, 0, 100, 64, 64));
        String hash = String.valueOf(dap.hashCode());
        assertEquals(hash, host.waitFor("OnDAPIconLoaded"));
        assertEquals(hash, host.waitFor("OnDAPFullScreenAdLoaded"));
        assertEquals(hash, host.waitFor("OnDAPIconDisplayed"));
        assertTrue(host.server.getRequestedSlots().contains("interstitial_image"));
        JsonNode surfaced = host.event("impression_surfaced", "dap_main");
        assertEquals("lobby", surfaced.path("surfaceName").asText());

        // a tap on the icon's page opens the full-screen ad instead of a browser
        WebView icon = (WebView) dap.getChildAt(0);
        // The first href in the icon page is the link a tap would follow.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(shadowOf(icon).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        shadowOf(icon).getWebViewClient().shouldOverrideUrlLoading(icon, link.group(1));
        assertEquals(hash, host.waitFor("OnDAPIconClicked"));
        assertEquals(hash, host.waitFor("OnDAPFullScreenAdDisplayed"));
        // Filled by the host's runActivities while waitFor runs, so exactly one activity has been
        // started by this point.
        assertEquals(1, host.started.size());
        assertTrue(host.started.get(0).get() instanceof InterstitialActivity);

        host.runFor(3500); // the interstitial's close delay (interstitialCloseDelay 3 s)
        host.started.get(0).get().onBackPressed();
        // The dismissal message carries the DAP hash followed by a 0 field.
        assertEquals(hash + ":0", host.waitFor("OnDAPFullScreenAdDismissed"));
        host.run(() -> {
            UnityHelper.hideDAP(dap);
            UnityHelper.destroyDAP(dap);
        });
        host.runFor(20); // Unity's calls post their work to the main thread
        assertNull(dap.getParent());
        host.server.stop();
    }
}
