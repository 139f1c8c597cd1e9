package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ironsource.mediationsdk.IronSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The player's consent as the ad engine sets it (client storage "ad_consent") and as an MRAID creative reports it
 * (mraid_ext "gdpr_consent"): Unity's getPrivacyPolicy answers it, and the mediation network is given it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityPrivacyTest.PageWebView.class)
public class UnityPrivacyTest {

    /**
     * The URL an MRAID creative loads to report consent; its params are the URL-encoded JSON
     * {"version":1}, where version 1 is acceptance and version 0, as set at the ad engine step
     * below, is declining.
     */
    private static final String ACCEPT_TAP = "mraidext://report?type=gdpr_consent&params=%7B%22version%22%3A1%7D";

    /** The web view last given a page. */
    private static volatile WebView sPage;

    /**
     * This replaces UnityHost.LoadingWebView as the WebView shadow for this class and extends it,
     * so pages still load as they do there.
     */
    @Implements(WebView.class)
    public static class PageWebView extends UnityHost.LoadingWebView {
        @RealObject
        private WebView mRealWebView;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                           String historyUrl) {
            // This is set before the load, so a view is visible to the test as soon as it is given
            // a page.
            sPage = mRealWebView;
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    private UnityHost host;

    @Test
    public void consentFromTheAdEngineAndFromAnMraidCreativeReachesUnityAndTheMediationNetwork() throws Exception {
        host = new UnityHost();
        host.start(UnityHost.APP_ID);
        host.waitFor("OnMediatorSdkInitializationFinished");
        JSONObject policy = new JSONObject(UnityHelper.getPrivacyPolicy());
        assertFalse(policy.getBoolean("isSubjectToGDPR"));
        assertEquals(Boolean.TRUE, IronSource.consent); // unknown consent is passed on as consent

        // the ad engine's answer for banner_consent sets ad_consent: version 0 (declined) at 1700000000000
        UnityBannerTest.show(host, "banner_consent");
        // Consent reaches the mediation network asynchronously, so the test polls for it instead
        // of reading it at once.
        assertTrue(host.waitUntil(() -> !IronSource.consent));
        policy = new JSONObject(UnityHelper.getPrivacyPolicy());
        assertTrue(policy.getBoolean("isSubjectToGDPR"));
        assertFalse(policy.getBoolean("gdprConsent"));
        assertEquals(1700000000000L, policy.getLong("timestamp"));

        // the banner is the ad engine's consent prompt; the player accepts
        assertTrue(host.waitUntil(() -> sPage != null));
        // Robolectric runs no JavaScript, so the creative's navigations are fed straight to the
        // web view client. The start report comes first, and only then is the display awaited.
        shadowOf(sPage).getWebViewClient().shouldOverrideUrlLoading(sPage, "mraidext://start");
        host.waitFor("OnBannerAdDisplayed");
        shadowOf(sPage).getWebViewClient().shouldOverrideUrlLoading(sPage, ACCEPT_TAP);
        assertTrue(host.waitUntil(() -> IronSource.consent));
        policy = new JSONObject(UnityHelper.getPrivacyPolicy());
        assertTrue(policy.getBoolean("gdprConsent"));
        assertTrue(policy.getBoolean("isSubjectToGDPR"));
        // The opt-in also reaches the server as a gdpr_consent event.
        assertTrue(host.waitUntil(() -> !host.events("gdpr_consent").isEmpty()));
        assertEquals("optin", host.events("gdpr_consent").get(0).path("action").asText());
    }
}
