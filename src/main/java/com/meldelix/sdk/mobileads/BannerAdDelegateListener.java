/*
 * Lets a banner be given the app's BannerAdDelegate.
 */
package com.meldelix.sdk.mobileads;

public interface BannerAdDelegateListener {

    void setDelegate(BannerAdDelegate delegate);
}
