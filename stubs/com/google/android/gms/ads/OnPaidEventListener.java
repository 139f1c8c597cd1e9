/*
 * Stand-in for com.google.android.gms.ads.OnPaidEventListener of Google Mobile Ads: told the value an ad earned.
 */
package com.google.android.gms.ads;

public interface OnPaidEventListener {

    void onPaidEvent(AdValue adValue);
}
