package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.RewardedAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: does what the Unity game does, and no more. It starts the SDK against the ad server stand-in, then shows a
 * banner and a rewarded ad through UnityHelper; every message Unity receives is printed ("Unity <- ...").
 * Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.LoadingWebView.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        UnityHost host = new UnityHost();
        host.start(UnityHost.APP_ID);
        // Ads are created only after the session start has reached Unity, the order the game
        // follows.
        host.waitFor("OnSessionStartSuccessful");

        BannerView banner = host.call(() -> UnityHelper.createBannerView(host.activity, "banner_image", 320, 50));
        // Both the banner size and the frame are 320x50, as in the created view.
        host.run(() -> UnityHelper.showBannerAd(host.activity, banner, 0, 0, 320, 50, 320, 50));
        host.waitFor("OnBannerAdDisplayed");

        RewardedAd rewarded = host.call(() -> UnityHelper.createRewardedAd(host.activity, "rewarded_video"));
        host.run(() -> UnityHelper.precacheRewardedAd(rewarded));
        // Show follows only after the loaded message, as a rewarded ad must be loaded first.
        host.waitFor("OnRewardedAdLoaded");
        host.run(() -> UnityHelper.showRewardedAd(rewarded, host.activity, "shop"));
        host.waitFor("OnRewardedAdDisplayed");
        host.server.stop();
    }
}
