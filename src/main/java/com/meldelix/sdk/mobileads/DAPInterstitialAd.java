/*
 * Wraps an InterstitialAd so it can serve as a DAP full-screen ad. The wrapper registers itself as
 * the interstitial's delegate and turns each interstitial callback into the matching
 * DAPFullScreenAdDelegate call, dropping the slot and surface names. Only the memory-threshold
 * callback passes the slot name on. After destroy the inner ad reference is null, and later calls
 * do nothing.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

public class DAPInterstitialAd implements BaseDAPFullScreenAd, InterstitialAdDelegate {

    private InterstitialAd interstitialAd;
    private DAPFullScreenAdDelegate dapDelegate;

    @Override
    public void onLoadedAd(String adSlotName) {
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
    public void onDisplayedAd(String adSlotName, String surfaceName) {
        if (dapDelegate != null) {
            dapDelegate.onDisplayedFullScreenAd();
        }
    }

    @Override
    public void onFailedToDisplayAd(String adSlotName, boolean creditGrantedOnErr, String surfaceName) {
        if (dapDelegate != null) {
            dapDelegate.onFailedToDisplayFullScreenAd();
        }
    }

    @Override
    public void onDismissedAd(String adSlotName, boolean didReceiveCredit, String surfaceName) {
        if (dapDelegate != null) {
            dapDelegate.onDismissedFullScreenAd(didReceiveCredit);
        }
    }

    @Override
    public void onSkippedAd(String adSlotName) {

    }

    @Override
    public float getVolumeForAd(String adSlotName) {
        // Volume is asked of the owner; with no owner the ad is muted (0f).
        if (dapDelegate != null) {
            return dapDelegate.getVolumeForExpandedDAPAd();
        }
        return 0f;
    }

    @Override
    public void onClickedAd(String adSlotName, String surfaceName) {
        if (dapDelegate != null) {
            dapDelegate.onClickedFullScreenAd();
        }
    }

    @Override
    public void onFailedMemoryThreshold(String stage, String adSlotName, String surfaceName) {
        if (dapDelegate != null) {
            dapDelegate.onFailedMemoryThresholdFullScreenAd(stage, adSlotName);
        }
    }

    public DAPInterstitialAd(Activity context, String adSlotName, DAPFullScreenAdDelegate dapDelegate) {
        // The slot name is the DAP asset payload supplied by DAPController. The wrapper registers
        // itself as delegate, so load and display events flow back through it.
        interstitialAd = MeldelixAdsManager.createInterstitialAd(context, adSlotName);
        interstitialAd.setDelegate(this);
        this.dapDelegate = dapDelegate;
    }

    @Override
    public void precache() {
        if (interstitialAd != null) {
            interstitialAd.precache();
        }
    }

    @Override
    public boolean isAvailable() {
        if (interstitialAd != null) {
            return interstitialAd.isAvailable();
        }
        return false;
    }

    @Override
    public void destroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            // Clearing the reference makes every later call a no-op, and isAvailable returns
            // false.
            interstitialAd = null;
        }
    }

    @Override
    public void show(Activity context, String surfaceName) {
        if (interstitialAd != null) {
            interstitialAd.show(surfaceName);
        }
    }
}
