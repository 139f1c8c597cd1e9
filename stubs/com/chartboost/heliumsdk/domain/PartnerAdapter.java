/*
 * Stand-in for com.chartboost.heliumsdk.domain.PartnerAdapter of Chartboost Mediation (Helium): the adapter of one
 * started partner network.
 */
package com.chartboost.heliumsdk.domain;

public class PartnerAdapter {

    private final String mPartnerId;

    public PartnerAdapter(String partnerId) {
        mPartnerId = partnerId;
    }

    @Override
    public String toString() {
        return mPartnerId;
    }
}
