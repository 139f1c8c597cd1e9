/*
 * Stand-in for com.chartboost.heliumsdk.HeliumIlrdObserver of Chartboost Mediation (Helium): told the
 * impression-level revenue data (ILRD) of each impression; subscribed with HeliumSdk.subscribeIlrd.
 */
package com.chartboost.heliumsdk;

public interface HeliumIlrdObserver {

    void onImpression(HeliumImpressionData impressionData);
}
