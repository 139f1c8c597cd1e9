package com.meldelix.sdk.mobileads.mediator;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.config.MediatorContext;

/**
 * A mediation SDK the ads are served through (GAM, Helium). Created by MediatorFactory.
 */
public interface Mediator {

    void initialize(Context context, AdsDelegate adsDelegate, AdReportService reportService, MediatorContext mediatorContext);

    /**
     * Prepares the mediated network SDKs before the mediator SDK starts.
     */
    void preInitializeNetworkSdks();

    /**
     * Starts the mediator SDK; called on the main thread.
     */
    void initializeSdkIfNecessary();
}
