package com.chartboost.mediation.amazonpublisherservicesadapter;

/**
 * The build configuration of the library.
 */
public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.chartboost.mediation.amazonpublisherservicesadapter";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String CHARTBOOST_MEDIATION_APS_ADAPTER_VERSION = "4.9.8.4.2";
    public static final String FLAVOR = "remote";
}
