/*
 * Stand-in for com.chartboost.heliumsdk.HeliumInitializationOptions of Chartboost Mediation (Helium): the partners
 * (by partner id) that start() must skip.
 */
package com.chartboost.heliumsdk;

import java.util.HashSet;
import java.util.Set;

public class HeliumInitializationOptions {

    private final Set<String> mSkippedPartnerIds;

    public HeliumInitializationOptions(Set<String> skippedPartnerIds) {
        mSkippedPartnerIds = skippedPartnerIds != null ? new HashSet<>(skippedPartnerIds) : new HashSet<String>();
    }

    public Set<String> getSkippedPartnerIds() {
        return mSkippedPartnerIds;
    }
}
