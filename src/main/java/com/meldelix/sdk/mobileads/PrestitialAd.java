package com.meldelix.sdk.mobileads;

/**
 * A prestitial ad.
 */
public interface PrestitialAd {

    /**
     * Sets the delegate notified about this ad's events.
     *
     * @param prestitialAdDelegate the delegate to notify
     */
    public void setDelegate(PrestitialAdDelegate prestitialAdDelegate);

    /**
     * Determines whether or not the ad is available to be displayed.
     *
     * @return true if the ad can be displayed
     */
    public boolean isAvailable();

    /**
     * Displays the ad if one is available.
     */
    public void showIfAvailable();

    /**
     * Starts loading the ad ahead of display.
     */
    public void precache();

    /**
     * Adds a targeting parameter to the ad request.
     *
     * @param name  the parameter name
     * @param topic the parameter value
     */
    public void addTargetingParameter(String name, AdTargetingValue topic);

    /**
     * Removes a targeting parameter from the ad request.
     *
     * @param name the parameter name
     */
    public void removeTargetingParameter(String name);

    /**
     * Removes all of the targeting parameters.
     */
    public void removeAllTargetingParameters();

    /**
     * Cleans up any state so the ad is no longer in use.
     */
    public void destroy();

    /**
     * Sets the Facebook delegate of the underlying ads.
     *
     * @param facebookDelegate the Facebook delegate to use
     */
    public void setFacebookDelegate(FacebookDelegate facebookDelegate);

    /**
     * Called when the activity associated with this ad is being resumed
     */
    public void onResumeActivity();

    /**
     * Called when the activity associated with this ad is being paused
     */
    public void onPauseActivity();
}
