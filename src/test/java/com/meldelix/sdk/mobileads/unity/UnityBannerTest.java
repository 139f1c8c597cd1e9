package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Banners as Unity shows them: an image banner loaded, displayed and clicked; MRAID and GAM ones; an unknown slot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.LoadingWebView.class)
public class UnityBannerTest {

    @Test
    public void bannersLoadDisplayAndOpenTheirRedirectOnClick() throws Exception {
        UnityHost host = new UnityHost();
        host.start(UnityHost.APP_ID);
        host.waitFor("OnSessionStartSuccessful");

        BannerView banner = show(host, "banner_image");
        String hash = String.valueOf(banner.hashCode());
        assertEquals(hash, host.waitFor("OnBannerAdLoaded"));
        assertEquals(hash, host.waitFor("OnBannerAdDisplayed"));
        // The banner is attached to the activity's own window.
        assertSame(host.activity.getWindow().getDecorView(), banner.getRootView());
        WebView page = (WebView) banner.getChildAt(0);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("url(\"" + host.server.getBaseUrl() + "creatives/320x50.png\")"));

        // a tap on the page follows its link, which the page's client takes as the click
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(link.find());
        // Robolectric does not navigate, so the page's client is called directly with the link.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://www.example.com/meldelix/banner_image"), opened.getData());
        // The click reaches Unity only after the redirect has been opened.
        assertEquals(hash, host.waitFor("OnBannerAdClicked"));
        assertNotNull(host.event("loadAd", "banner_image"));
        assertEquals(100001, host.event("impression", "banner_image").path("lineItemId").asLong());
        // The click event reports the same URL that was opened.
        assertEquals(opened.getDataString(), host.event("click", "banner_image").path("url").asText());

        host.run(() -> UnityHelper.hide(banner));
        host.runFor(20); // Unity's call posts its work to the main thread
        // Hiding sets the banner's parent container to GONE; the banner itself is left as it is.
        assertEquals(View.GONE, ((View) banner.getParent()).getVisibility());
        host.run(() -> UnityHelper.destroyBannerAd(banner));
        host.runFor(20);
        // Destroying detaches the banner from its parent.
        assertNull(banner.getParent());

        // MRAID: the creative's page with the MRAID JavaScript inlined in place of its mraid.js
        BannerView mraid = show(host, "banner_mraid");
        assertTrue(waitFor(host, "OnBannerAdDisplayed", mraid));
        String mraidPage = shadowOf((MRAIDWebView) mraid.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(mraidPage.contains("window.mraidbridge") && mraidPage.contains("Meldelix MRAID banner"));
        // No reference to mraid.js remains, as its script is inlined.
        assertFalse(mraidPage.contains("mraid.js"));

        // a line item of the mediator (gam): the Google Mobile Ads banner view
        BannerView gam = show(host, "banner_gam");
        assertTrue(waitFor(host, "OnBannerAdDisplayed", gam));
        // The GAM view uses the ad unit path of the slot's line item.
        assertEquals("/meldelix/standin/banner", ((AdManagerAdView) gam.getChildAt(0)).getAdUnitId());

        BannerView unknown = show(host, "no_such_slot");
        // An unknown slot still reports failure, with this view's hash.
        assertEquals(String.valueOf(unknown.hashCode()), host.waitFor("OnBannerAdFailed"));
        host.server.stop();
    }

    /** UnityHelper.createBannerView and showBannerAd, as Unity calls them. */
    static BannerView show(UnityHost host, String slot) {
        BannerView banner = host.call(() -> UnityHelper.createBannerView(host.activity, slot, 320, 50));
        host.run(() -> UnityHelper.showBannerAd(host.activity, banner, 0, 0, 320, 50, 320, 50));
        return banner;
    }

    /** Runs the host until Unity has received the method for this view (as host.waitFor); false if it never does. */
    static boolean waitFor(UnityHost host, String method, View view) {
        // Scoped to one view's hash, since several banners raise the same method within one test.
        String message = "MeldelixMobileAdsObject." + method + " " + view.hashCode();
        return host.waitUntil(() -> UnityPlayer.messages.contains(message));
    }
}
