package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;

import com.meldelix.sdk.mobileads.RewardedAd;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A credit the game validates but does not mark processed: the queue hands it over again after the retry interval;
 * its claim, already granted, is refused by the server when validated again, and a refused credit is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityRewardedCreditTest {

    @Test
    public void anUnprocessedCreditIsHandedOverAgainAndItsClaimGrantedOnce() throws Exception {
        UnityHost host = new UnityHost();
        host.start(UnityHost.APP_ID);
        host.waitFor("OnSessionStartSuccessful");

        RewardedAd rewarded = host.call(() -> UnityHelper.createRewardedAd(host.activity, "rewarded_video"));
        host.call(() -> { UnityHelper.precacheRewardedAd(rewarded); return null; });
        String impressionId = host.waitFor("OnRewardedAdLoaded").split(":")[1];
        host.call(() -> { UnityHelper.showRewardedAd(rewarded, host.activity, "shop"); return null; });
        host.waitFor("OnRewardedAdDisplayed");
        VideoSurface.create(host.started.get(host.started.size() - 1).get());
        host.waitFor("OnProcessCredit");

        host.call(() -> { UnityHelper.validateCredit(host.activity, impressionId); return null; });
        host.waitFor("OnValidationSuccess");

        // not processed: handed over again once the retry interval has passed
        waitForCount(host, "OnProcessCredit", 2);

        // validated again: the server refuses the claim it has granted, with its code and description
        host.call(() -> { UnityHelper.validateCredit(host.activity, impressionId); return null; });
        JSONObject failure = new JSONObject(host.waitFor("OnValidationFailure"));
        assertEquals(impressionId, failure.getString("impressionId"));
        assertEquals("40964", failure.getString("errorCode"));
        assertEquals("Reward already claimed", failure.getString("errorMsg"));

        // a refused credit is not handed over again
        host.runFor(35000); // longer than the credit retry interval
        assertEquals(2, count("OnProcessCredit"));
        host.server.stop();
    }

    private static long count(String method) {
        synchronized (UnityPlayer.messages) {
            return UnityPlayer.messages.stream()
                                       .filter(m -> m.startsWith("MeldelixMobileAdsObject." + method + " "))
                                       .count();
        }
    }

    /** Lets the SDK run until Unity has received the method that many times, at most a minute of its clock. */
    private static void waitForCount(UnityHost host, String method, long times) {
        for (int i = 0; i < 3000 && count(method) < times; i++) {
            host.runFor(20);
        }
        assertEquals(times, count(method));
    }
}
