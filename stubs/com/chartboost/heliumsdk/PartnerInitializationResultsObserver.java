/*
 * Stand-in for com.chartboost.heliumsdk.PartnerInitializationResultsObserver of Chartboost Mediation (Helium).
 */
package com.chartboost.heliumsdk;

public interface PartnerInitializationResultsObserver {

    void onPartnerInitializationResultsReady(PartnerInitializationResultsData partnerInitializationResultsData);
}
