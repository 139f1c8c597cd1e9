/*
 * Stores the four initialize arguments in protected fields for subclasses and gives
 * preInitializeNetworkSdks an empty default; initializeSdkIfNecessary stays abstract.
 */
package com.meldelix.sdk.mobileads.mediator;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.config.MediatorContext;

/**
 * Keeps what {@link #initialize} is given for the subclass that starts the mediator SDK.
 */
public abstract class BaseMediator implements Mediator {

    protected Context context;
    protected AdsDelegate adsDelegate;
    protected AdReportService reportService;
    protected MediatorContext mediatorContext;

    /**
     * The fields stay null until this runs, so subclasses can read them only after initialize.
     */
    @Override
    public void initialize(Context context, AdsDelegate adsDelegate, AdReportService reportService, MediatorContext mediatorContext) {
        this.context = context;
        this.adsDelegate = adsDelegate;
        this.reportService = reportService;
        this.mediatorContext = mediatorContext;
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    @Override
    public void preInitializeNetworkSdks() {
    }
}
