package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.sdk.mobileads.unity.FullScreenAdSteps.received;
import static org.junit.Assert.assertEquals;

import com.meldelix.sdk.mobileads.RewardedAd;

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
        host.run(() -> UnityHelper.precacheRewardedAd(rewarded));
        String impressionId = host.waitFor("OnRewardedAdLoaded").split(":")[1];
        host.run(() -> UnityHelper.showRewardedAd(rewarded, host.activity, "shop"));
        host.waitFor("OnRewardedAdDisplayed");
        // The surface lets the video play to its end, which gives the credit.
        VideoSurface.create(host.started.get(host.started.size() - 1).get());
        host.waitFor("OnProcessCredit");

        host.run(() -> UnityHelper.validateCredit(host.activity, impressionId));
        host.waitFor("OnValidationSuccess");

        // not processed: handed over again once the retry interval has passed
        host.waitUntil(() -> received("OnProcessCredit") >= 2);
        assertEquals(2, received("OnProcessCredit"));

        // validated again: the server refuses the claim it has granted, with its code and description
        host.run(() -> UnityHelper.validateCredit(host.activity, impressionId));
        JSONObject failure = new JSONObject(host.waitFor("OnValidationFailure"));
        assertEquals(impressionId, failure.getString("impressionId"));
        assertEquals("40964", failure.getString("errorCode"));
        assertEquals("Reward already claimed", failure.getString("errorMsg"));

        // a refused credit is not handed over again
        host.runFor(35000); // longer than the credit retry interval
        // The count is still 2, because the refused credit was dropped instead of being queued
        // again.
        assertEquals(2, received("OnProcessCredit"));
        host.server.stop();
    }
}
