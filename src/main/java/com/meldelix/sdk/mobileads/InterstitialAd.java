package com.meldelix.sdk.mobileads;

/**
 * Handle for one interstitial. Method docs expect this flow: precache, wait until isAvailable is
 * true, then call show. Forward the host activity's pause and resume through onPauseActivity and
 * onResumeActivity. Call destroy to release resources. getBrandedHudIcon may return null. The
 * one-argument show passes no animate flag.
 */
public interface InterstitialAd {

    /**
     * @return True if the ad has been loaded and is ready for display.
     */
    boolean isAvailable();

    /**
     * Sets the delegate which will receive Facebook related callbacks.
     *
     * @param facebookDelegate The delegate.
     */
    void setFacebookDelegate(final FacebookDelegate facebookDelegate);

    /**
     * Call this when the hosting activity is paused.
     */
    void onPauseActivity();

    /**
     * Call this when the hosting activity is resumed.
     *
     * @see #onPauseActivity()
     */
    void onResumeActivity();

    /**
     * Show the interstitial ad
     *
     * @param animate True if the ad should show with some animation, false otherwise.
     */
    void show(boolean animate, String targetType);

    /**
     * Show the interstitial ad
     */
    void show(String targetType);

    /**
     * @param delegate The object that will receive events when the underlying
     *                 interstitial ad's state changes.
     */
    void setDelegate(InterstitialAdDelegate delegate);

    /**
     * Releases the resources held by this ad.
     */
    void destroy();

    /**
     * @return The request id that was sent to and received from the ad server.
     */
    String getRequestId();

    /**
     * @return A {@link String} with the URL of the offer image.
     */
    @Deprecated
    String offerImageUrl();

    /**
     * Sets the {@link AdTargetingValue} for the specified {@code key} parameter.
     *
     * @param key: The name of the targeting parameter.
     * @param value: The value of the targeting parameter.
     */
    void addTargetingParameter(final String key, final AdTargetingValue value);

    /**
     * Removes the previously set Targeting parameter.
     * @param key: The name of the targeting parameter.
     */
    void removeTargetingParameter(final String key);

    /**
     * Removes all the previously set Targeting parameters.
     */
    void removeAllTargetingParameters();

    /**
     * Call this method to begin the precache process.
     */
    void precache();

    /**
     * Returns an object representation of any branding information associated
     * with this ad. This may be useful for appending hud or menu indicators.
     * May return null.
     */
    BrandedHudIcon getBrandedHudIcon();
}
