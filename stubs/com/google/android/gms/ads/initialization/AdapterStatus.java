/*
 * Stand-in for com.google.android.gms.ads.initialization.AdapterStatus of Google Mobile Ads: the initialisation state
 * and latency of one adapter, as reported by MobileAds.initialize.
 */
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {

    enum State {
        NOT_READY,
        READY
    }

    State getInitializationState();

    int getLatency();
}
