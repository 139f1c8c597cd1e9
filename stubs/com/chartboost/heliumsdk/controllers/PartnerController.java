/*
 * Stand-in for com.chartboost.heliumsdk.controllers.PartnerController of Chartboost Mediation (Helium): the adapters
 * of the started partner networks, by partner id.
 */
package com.chartboost.heliumsdk.controllers;

import com.chartboost.heliumsdk.domain.PartnerAdapter;

import java.util.Map;

public class PartnerController {

    private final Map<String, PartnerAdapter> mAdapters;

    public PartnerController(Map<String, PartnerAdapter> adapters) {
        mAdapters = adapters;
    }

    public Map<String, PartnerAdapter> getAdapters() {
        return mAdapters;
    }
}
