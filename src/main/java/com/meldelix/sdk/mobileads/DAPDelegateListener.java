/*
 * Lets a DAP be given the app's DAPDelegate.
 */
package com.meldelix.sdk.mobileads;

public interface DAPDelegateListener {

    void setDelegate(DAPDelegate delegate);
}
