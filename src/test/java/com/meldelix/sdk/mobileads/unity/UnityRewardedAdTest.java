package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.FullScreenAdSteps.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A rewarded video as Unity runs it: watched to its end it earns the slot's credit, which the game validates with the
 * server and processes; closed early it earns none.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityRewardedAdTest {

    private static final String SLOT = "rewarded_video";

    @Test
    public void watchedToItsEndItGivesTheCreditAndClosedEarlyNone() throws Exception {
        UnityHost host = new UnityHost();
        host.start(UnityHost.APP_ID);
        host.waitFor("OnSessionStartSuccessful");

        // loaded: the HUD icon comes from the line item, and the game's offer is reported
        RewardedAd rewarded = host.call(() -> UnityHelper.createRewardedAd(host.activity, SLOT));
        host.run(() -> UnityHelper.precacheRewardedAd(rewarded));
        // The second colon-separated field of the loaded message is the impression id, which is
        // used to match later messages and server events.
        String impressionId = host.waitFor("OnRewardedAdLoaded").split(":")[1];
        assertTrue(host.call(() -> UnityHelper.isRewardedAdAvailable(rewarded)));
        String iconUrl = host.server.getBaseUrl() + "creatives/64x64.png";
        assertEquals(iconUrl, host.call(() -> UnityHelper.getOfferImageURL(rewarded)));
        JSONObject icon = new JSONObject(host.call(() -> UnityHelper.getBrandedHudIcon(rewarded)));
        assertEquals(iconUrl, icon.getString("url"));
        assertEquals("50 free coins", icon.getString("title"));
        // These report the game's offer flow, and they are checked below as the surfaced,
        // surface_click, prompted and prompt_accept events.
        host.run(() -> {
            UnityHelper.didSurface(rewarded, "shop");
            UnityHelper.didSurfaceClick(rewarded);
            UnityHelper.didPrompt(rewarded, "shop");
            UnityHelper.didPromptAccept(rewarded);
        });

        // watched to its end: the congratulation view, then the credit; closing it dismisses with the credit flag
        host.run(() -> UnityHelper.showRewardedAd(rewarded, host.activity, "shop"));
        // The message has the form "<hashCode>:<surface>:<impressionId>".
        assertEquals(rewarded.hashCode() + ":shop:" + impressionId, host.waitFor("OnRewardedAdDisplayed"));
        // The ad's activity is the last one started.
        Activity adActivity = host.started.get(host.started.size() - 1).get();
        // Without a surface the video never plays, so there would be no completion and no credit.
        VideoSurface.create(adActivity);
        JSONObject credit = new JSONObject(host.waitFor("OnProcessCredit"));
        assertEquals(impressionId, credit.getString("impressionId"));
        assertEquals(SLOT, credit.getString("slotName"));
        assertEquals("shop", credit.getString("surfaceName"));
        assertTrue(credit.getString("rewardClaim").startsWith("claim.rewarded_video."));
        TextView congrats = text(adActivity, "You earned 50 coins!");
        assertNotNull(congrats);
        ((View) congrats.getParent()).performClick();
        // The 1 between the hash and the surface is the credit flag; an early close gives 0.
        assertEquals(rewarded.hashCode() + ":1:shop:" + impressionId, host.waitFor("OnRewardedAdDismissed"));

        waitForEvent(host, "dismissedAd", impressionId);
        List<String> types = events(host, impressionId).stream().map(e -> e.path("type").asText())
                                                       .collect(Collectors.toList());
        assertTrue(types.toString(), types.containsAll(List.of("surfaced", "surface_click", "prompted",
                "prompt_accept", "activity_started", "impression", "start", "firstQuartile", "midpoint",
                "thirdQuartile", "complete", "activity_client_complete")));
        assertEquals("shop", event(host, "surfaced", impressionId).path("surfaceName").asText());
        // Unlike surfaced, the surface_click event carries no surfaceName.
        assertTrue(event(host, "surface_click", impressionId).path("surfaceName").isMissingNode());
        // A null impression id searches all events, so exactly one credit notification has been
        // sent so far.
        assertEquals(1, event(host, "incentivizedCreditNotify", null).path("notifyCount").asInt());

        // the game validates the credit with the server, then processes it: it is not handed over again
        host.run(() -> UnityHelper.validateCredit(host.activity, impressionId));
        JSONObject validation = new JSONObject(host.waitFor("OnValidationSuccess"));
        assertEquals(impressionId, validation.getString("impressionId"));
        assertEquals("coins", validation.getJSONObject("reward").getString("type"));
        assertEquals("50", validation.getJSONObject("reward").getString("value"));
        assertTrue(host.server.getCalls().contains("adEngine/completeActivity"));
        host.run(() -> UnityHelper.notifyCreditProcessed(impressionId));
        waitForEvent(host, "incentivizedCreditProcessed", impressionId);
        // This counts OnProcessCredit messages; the count being unchanged after the retry interval
        // shows a processed credit is not queued again.
        long handedOver = received("OnProcessCredit");
        host.runFor(35000); // longer than the credit retry interval
        assertEquals(handedOver, received("OnProcessCredit"));
        host.run(() -> UnityHelper.destroyRewardedAd(rewarded));

        // closed early, once the close delay is over: confirmed twice, dismissed without credit, and no credit after
        UnityPlayer.messages.clear();
        RewardedAd early = host.call(() -> UnityHelper.createRewardedAd(host.activity, SLOT));
        host.run(() -> UnityHelper.precacheRewardedAd(early));
        String earlyId = host.waitFor("OnRewardedAdLoaded").split(":")[1];
        host.run(() -> UnityHelper.showRewardedAd(early, host.activity, "level_end"));
        host.waitFor("OnRewardedAdDisplayed");
        Activity earlyActivity = host.started.get(host.started.size() - 1).get();
        VideoSurface.create(earlyActivity);
        // The SDK clock moves 5 s, which is past the close delay, before back is pressed.
        host.runFor(5000);
        earlyActivity.onBackPressed();
        confirmStop(); // the video's dialog
        confirmStop(); // the controller's dialog
        assertEquals(early.hashCode() + ":0:level_end:" + earlyId, host.waitFor("OnRewardedAdDismissed"));
        host.runFor(15000); // longer than the rest of the video
        assertEquals(0, received("OnProcessCredit"));
        JsonNode stop = waitForEvent(host, "stop", earlyId);
        // The stop event reports how long was watched, and that duration is more than zero.
        assertTrue(stop.path("duration").asLong() > 0);
        assertEquals(1, event(host, "activity_cancel_dialog", earlyId).path("confirmed").asInt());
        assertFalse(events(host, earlyId).stream().anyMatch(e -> e.path("type").asText().equals("complete")));

        // once dismissed there is no ad: not offering it is reported as unavailable
        host.run(() -> UnityHelper.didNotOfferAd(early));
        // The early ad is already dismissed, so not offering it is reported with cause NO_AD.
        assertEquals("NO_AD", waitForEvent(host, "unavailable", null).path("cause").asText());
        host.server.stop();
    }

    /**
     * Clicks the positive button of the latest dialog, then idles the main looper so the click is
     * handled before the next dialog is looked up.
     */
    private static void confirmStop() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first TextView whose text equals the given string, or null if there is none.
     * contentEquals also matches styled CharSequence text.
     */
    private static TextView text(Activity activity, String text) {
        for (TextView view : VideoSurface.find(activity.getWindow().getDecorView(), TextView.class)) {
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    /** The events the server received about the impression (all of them when null). */
    private static List<JsonNode> events(UnityHost host, String impressionId) {
        // Events without an impressionId give "" from asText, so they pass this filter only when
        // impressionId is null.
        return host.server.getEvents().stream()
                   .filter(e -> impressionId == null || impressionId.equals(e.path("impressionId").asText()))
                   .collect(Collectors.toList());
    }

    private static JsonNode event(UnityHost host, String type, String impressionId) {
        return events(host, impressionId).stream().filter(e -> type.equals(e.path("type").asText()))
                                         .findFirst().orElse(null);
    }

    /** Lets the SDK run until the server has received the event, at most a minute of its clock. */
    private static JsonNode waitForEvent(UnityHost host, String type, String impressionId) {
        assertTrue("the server received no " + type + " event",
                host.waitUntil(() -> event(host, type, impressionId) != null));
        return event(host, type, impressionId);
    }
}
