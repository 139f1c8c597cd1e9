package com.meldelix.sdk.mobileads;

/**
 * A banner ad placed in the app's layout.
 */
public interface BannerAd {

    void destroy();

    void setFacebookDelegate(FacebookDelegate facebookDelegate);

    void disableWebViewInteraction();

    /**
     * Notifies that the banner is no longer visible.
     */
    void onViewHidden();

    /**
     * Notifies that the banner is visible.
     */
    void onViewShown();

    void addTargetingParameter(String key, AdTargetingValue value);

    void removeTargetingParameter(String key);

    void removeAllTargetingParameters();
}
