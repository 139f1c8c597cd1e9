/*
 * Singleton that registers one Helium ILRD observer when the class is initialized and routes each
 * impression to the adapter subscribed under its placement id. Adapters subscribe and unsubscribe
 * by placement name, and the synchronized map lets subscriptions and Helium callbacks run on
 * different threads.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import com.chartboost.heliumsdk.HeliumIlrdObserver;
import com.chartboost.heliumsdk.HeliumImpressionData;
import com.chartboost.heliumsdk.HeliumSdk;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Passes the impression-level revenue data (ILRD) that Helium publishes for a placement
 * to the creative adapter subscribed for that placement.
 */
public class HeliumIlrd {
    private static final String LOG_TAG = HeliumIlrd.class.getSimpleName();
    private static final HeliumIlrd INSTANCE = new HeliumIlrd();

    /**
     * One adapter per placement: subscribing again under the same name replaces the earlier
     * adapter.
     */
    private final Map<String, BaseHeliumCreativeAdapter> mSubscribers = Collections.synchronizedMap(new HashMap<String, BaseHeliumCreativeAdapter>());

    private HeliumIlrd() {
        // Subscribing in the private constructor ties the observer to the single INSTANCE, so it
        // is registered once.
        HeliumSdk.subscribeIlrd(new HeliumIlrdObserver() {
            @Override
            public void onImpression(HeliumImpressionData impressionData) {
                onIlrd(impressionData);
            }
        });
    }

    public static HeliumIlrd getInstance() {
        return INSTANCE;
    }

    public void subscribe(String placementName, BaseHeliumCreativeAdapter adapter) {
        mSubscribers.put(placementName, adapter);
    }

    public void unsubscribe(String placementName) {
        mSubscribers.remove(placementName);
    }

    private void onIlrd(HeliumImpressionData impressionData) {
        final String placementName = impressionData.getPlacementId();
        final BaseHeliumCreativeAdapter adapter = mSubscribers.get(placementName);
        // Data for a placement with no subscriber, or one already unsubscribed, is logged and
        // dropped.
        if (adapter == null) {
            AdLog.d(LOG_TAG, "No adapter subscribed for the ILRD of placement " + placementName);
            return;
        }
        // Pairs the placement name with Helium's ILRD info before handing both to the adapter.
        adapter.setIlrdInfo(new HeliumIlrdInfo(placementName, impressionData.getIlrdInfo()));
    }
}
