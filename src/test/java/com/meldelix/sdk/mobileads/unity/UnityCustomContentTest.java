/*
 * Drives custom content through UnityHelper from Unity's thread. It creates a loader, loads a slot
 * and decodes the OnCustomContentLoaded message into its line items, then checks two loads that
 * fail. Next it reports display, click and display failure by line item id, and lets the SDK open
 * clicks. Last, it checks the events the ad server received for each line item, then destroys the
 * loader.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Custom content as Unity drives it: load a slot, report what the game did with each line item, let the SDK open a
 * click. One method, since the SDK starts once per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCustomContentTest {

    /**
     * Click URLs that the loaded payloads must carry and that the later click calls report back.
     */
    private static final String FARM = "https://www.example.com/meldelix/farm";
    private static final String POKER = "https://www.example.com/meldelix/poker";

    private UnityHost host;

    @Test
    public void loadTrackAndClickCustomContent() throws Exception {
        host = new UnityHost();
        host.start(UnityHost.APP_ID);
        assertNotNull(host.waitFor("OnSessionStartSuccessful"));
        // The method reference serves as the Callable, so the loader is created on the worker
        // thread the way Unity creates it.
        UnityCustomContentDelegate loader = host.call(UnityHelper::createCustomContentLoader);
        // Every message for this loader starts with its hash and a colon, so the prefix both
        // identifies the loader and is cut off before parsing.
        String hash = loader.hashCode() + ":";

        // loaded: "hash:id:slot:base64(payload)|id:slot:base64(payload)"
        host.run(() -> UnityHelper.loadCustomContent(host.activity, loader, "custom_content"));
        String loaded = host.waitFor("OnCustomContentLoaded");
        assertTrue(loaded, loaded.startsWith(hash));
        // The pipe is escaped because split takes a regular expression, in which a bare pipe is an
        // alternation.
        String[] items = loaded.substring(hash.length()).split("\\|");
        assertEquals(2, items.length);
        assertItem(items[0], "100009", "Meldelix Farm", FARM);
        assertItem(items[1], "100010", "Meldelix Poker", POKER);

        // failed: a slot the server does not have
        host.run(() -> UnityHelper.loadCustomContent(host.activity, loader, "no_such_slot"));
        // An unknown slot still reaches the server, as the next check shows, and fails as
        // UNFULFILLED.
        assertEquals(hash + "no_such_slot:UNFULFILLED", host.waitFor("OnCustomContentFailedToLoad"));
        assertTrue(host.server.getRequestedSlots().contains("no_such_slot"));

        // failed: a slot the server has with no line items
        UnityPlayer.messages.clear();
        // The messages were cleared just above because waitFor returns the first message with the
        // prefix, which would otherwise be the earlier no_such_slot failure.
        host.run(() -> UnityHelper.loadCustomContent(host.activity, loader, "interstitial_no_fill"));
        assertEquals(hash + "interstitial_no_fill:INVALID_SELECT_ADS_RESULT", host.waitFor("OnCustomContentFailedToLoad"));

        // displayed, clicked, failed to display; a destroyed line item reports nothing more
        host.run(() -> UnityHelper.trackDisplayedCustomContent("100009"));
        host.run(() -> UnityHelper.trackClickedCustomContent("100009", FARM));
        host.run(() -> UnityHelper.trackFailedToDisplayCustomContent("100010", "image missing"));
        host.run(() -> UnityHelper.destroyCustomContent("100009"));
        // After destroyCustomContent this call should report nothing, which is why the server's
        // displayedAd list later holds 100009 only once.
        host.run(() -> UnityHelper.trackDisplayedCustomContent("100009"));
        host.run(() -> UnityHelper.trackDisplayedCustomContent("100010"));

        // handled click: the URL is opened and Unity told
        host.run(() -> UnityHelper.trackAndHandleClickedCustomContent("100010", POKER));
        // Runs any main-thread work the call left pending, so the started intent is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(POKER, opened.getDataString());
        // A handled click reports the loader hash, slot, line item id and URL.
        assertEquals(hash + "custom_content:100010:" + POKER, host.waitFor("OnCustomContentClickHandled"));

        // a click no app can open: the failed-click message
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Robolectric now refuses to start an intent that no activity resolves, so opening FARM
        // fails.
        host.run(() -> UnityHelper.trackAndHandleClickedCustomContent("100010", FARM));
        assertEquals(hash + "custom_content:100010:Error opening URL:" + FARM, host.waitFor("OnCustomContentClickFailed"));

        // the server receives each event for its own line item (uploads go out every eventRetryInterval)
        host.waitUntil(() -> host.events("click").size() >= 3);
        assertEquals(Arrays.asList("100009", "100010"), lineItemIds(host.events("displayedAd")));
        assertEquals(Arrays.asList("100009", "100010", "100010"), lineItemIds(host.events("click")));
        assertEquals(FARM, host.events("click").get(0).path("url").asText());
        assertEquals(POKER, host.events("click").get(1).path("url").asText());
        JsonNode failed = host.events("failedAd").get(0);
        // The cause DISPLAY_FAILED and the game's message travel on the failedAd event together
        // with the line item id.
        assertEquals("100010:DISPLAY_FAILED:image missing",
                failed.path("lineItemId").asText() + ":" + failed.path("cause").asText() + ":" + failed.path("message").asText());

        host.run(() -> UnityHelper.destroyCustomContentLoader(loader));
        // The removal is checked only after the main looper has run the work the call posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UnityHelper.customContentDelegateArrayList.contains(loader));
    }

    /**
     * The split limit of 3 keeps everything after the second colon in one field. The MIME decoder
     * ignores line breaks inside the base64 text.
     */
    private static void assertItem(String item, String lineItemId, String title, String clickUrl) throws Exception {
        String[] fields = item.split(":", 3);
        assertEquals(lineItemId, fields[0]);
        assertEquals("custom_content", fields[1]);
        JSONObject payload = new JSONObject(new String(Base64.getMimeDecoder().decode(fields[2]), StandardCharsets.UTF_8));
        assertEquals(title, payload.getString("title"));
        assertEquals(clickUrl, payload.getString("clickUrl"));
    }

    /**
     * Yields the ids as strings in server order. An event with no lineItemId gives an empty
     * string.
     */
    private static List<String> lineItemIds(List<JsonNode> events) {
        return events.stream().map(e -> e.path("lineItemId").asText()).collect(Collectors.toList());
    }
}
