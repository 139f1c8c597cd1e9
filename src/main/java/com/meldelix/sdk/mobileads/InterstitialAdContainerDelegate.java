package com.meldelix.sdk.mobileads;

/**
 * Follows the life of the container of a full-screen ad.
 */
interface InterstitialAdContainerDelegate {

    void onAdContainerCreated(AdContainer adContainer);

    void onAdContainerVisible(AdContainer adContainer);

    void onAdContainerHidden(AdContainer adContainer);

    void onAdContainerDestroyed(AdContainer adContainer);

    void onUserRequestedClose(AdContainer adContainer);
}
