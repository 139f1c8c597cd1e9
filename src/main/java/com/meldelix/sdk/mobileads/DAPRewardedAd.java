/*
 * Wraps a RewardedAd so it can serve as a DAP full-screen ad, in the same way as the interstitial
 * wrapper. Rewarded callbacks, which carry a RewardedController, become argument-free
 * DAPFullScreenAdDelegate calls. The dismissal passes on the controller's granted-credit flag, and
 * expiry is ignored. reward() exposes the inner ad's reward until destroy releases it.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

public class DAPRewardedAd implements BaseDAPFullScreenAd, RewardedAdDelegate {

    private RewardedAd rewardedAd;
    private DAPFullScreenAdDelegate dapDelegate;

    @Override
    public void onLoadedAd(RewardedController rewardedController) {
        if (dapDelegate != null) {
            dapDelegate.onLoadedFullScreenAd();
        }
    }

    @Override
    public void onFailedToLoadAd(String adSlotName) {
        if (dapDelegate != null) {
            dapDelegate.onFailedToLoadFullScreenAd();
        }
    }

    @Override
    public void onDisplayedAd(RewardedController rewardedController) {
        if (dapDelegate != null) {
            dapDelegate.onDisplayedFullScreenAd();
        }
    }

    @Override
    public void onFailedToDisplayAd(RewardedController rewardedController) {
        if (dapDelegate != null) {
            dapDelegate.onFailedToDisplayFullScreenAd();
        }
    }

    @Override
    public void onExpiredAd(RewardedController rewardedController) {

    }

    @Override
    public void onClickedAd(RewardedController rewardedController) {
        if (dapDelegate != null) {
            dapDelegate.onClickedFullScreenAd();
        }
    }

    @Override
    public void onDismissedAd(RewardedController rewardedController) {
        if (dapDelegate != null) {
            // Credit is read from the rewarded controller at dismissal time and passed to
            // DAPController as didReceiveCredit.
            dapDelegate.onDismissedFullScreenAd(rewardedController.getRewardCreditGranted());
        }
    }

    @Override
    public void onFailedMemoryThreshold(String stage, String adSlotName, String surfaceName) {
        if (dapDelegate != null) {
            dapDelegate.onFailedMemoryThresholdFullScreenAd(stage, adSlotName);
        }
    }

    public DAPRewardedAd(Activity context, String adSlotName, DAPFullScreenAdDelegate dapDelegate) {
        // Built from the DAP asset payload as the slot name, with this wrapper registered as
        // delegate so its callbacks are routed here.
        rewardedAd = MeldelixAdsManager.createRewardedAd(context, adSlotName);
        rewardedAd.setDelegate(this);
        this.dapDelegate = dapDelegate;
    }

    @Override
    public void precache() {
        if (rewardedAd != null) {
            rewardedAd.precache();
        }
    }

    @Override
    public boolean isAvailable() {
        if (rewardedAd != null) {
            return rewardedAd.isAvailable();
        }
        return false;
    }

    @Override
    public void destroy() {
        if (rewardedAd != null) {
            rewardedAd.destroy();
            // After this, show, precache and reward do nothing, and reward returns null.
            rewardedAd = null;
        }
    }

    @Override
    public void show(Activity context, String surfaceName) {
        if (rewardedAd != null) {
            // Unlike the interstitial wrapper, this passes the Activity through to the rewarded
            // ad.
            rewardedAd.show(context, surfaceName);
        }
    }

    @Override
    public IncentivizedReward reward() {
        // Returns null once destroyed.
        if (rewardedAd != null) {
            return rewardedAd.reward();
        }
        return null;
    }
}
