/*
 * Callback surface between a creative adapter and its slot controller. The adapter reports load,
 * click, close and direct-ad outcomes. It also asks for volume and close permission and controls
 * the close delay timer. InterstitialController implements the full-screen side of this contract.
 */
package com.meldelix.sdk.mobileads;

import android.view.View;

/**
 * What a {@link CreativeAdapter} reports to, and asks of, the controller of its ad slot.
 */
public interface CreativeAdapterDelegate {

    void onLoadedAd(CreativeAdapter creativeAdapter);

    void onFailedToLoadAd(CreativeAdapter creativeAdapter, String errorMessage);

    void onClickedAd(CreativeAdapter creativeAdapter);

    void onCreativeAdapterRequestClose(CreativeAdapter creativeAdapter);

    void onDisplayedDirectAd(CreativeAdapter creativeAdapter);

    void onFailedToDisplayDirectAd(CreativeAdapter creativeAdapter);

    void onDirectAdClosed(CreativeAdapter creativeAdapter);

    void onIncentivizedAdCredit();

    void onReceivedIlrd();

    void handleSerialW2EProceed();

    float getVolumeForAd();

    /**
     * InterstitialController answers true once the close delay has fired or when the delay is 0 or
     * less.
     */
    boolean isCloseAllowed();

    void setCloseAllowed();

    void restartCloseDelay();

    /**
     * InterstitialController saves the time left on pause and reposts it on resume.
     */
    void pauseCloseDelayTimer();

    void resumeCloseDelayTimer();

    void onAdResized();

    void onAdCollapsed();

    boolean openURL(String url);

    boolean openFullscreenAd();

    void onCreatedView(View view, CreativeAdapter creativeAdapter);
}
