/*
 * Stand-in for com.google.android.gms.ads.initialization.InitializationStatus of Google Mobile Ads: the status of
 * each adapter, keyed by its class name.
 */
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {

    Map<String, AdapterStatus> getAdapterStatusMap();
}
