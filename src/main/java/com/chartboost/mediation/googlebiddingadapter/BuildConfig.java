package com.chartboost.mediation.googlebiddingadapter;

/**
 * The build configuration of the library.
 */
public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.chartboost.mediation.googlebiddingadapter";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String CHARTBOOST_MEDIATION_GOOGLE_BIDDING_ADAPTER_VERSION = "4.22.1.0.1";
    public static final String FLAVOR = "remote";
}
