package com.chartboost.mediation.applovinadapter;

/**
 * The build configuration of the library.
 */
public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.chartboost.mediation.applovinadapter";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String CHARTBOOST_MEDIATION_APPLOVIN_ADAPTER_VERSION = "4.11.8.2.4";
    public static final String FLAVOR = "remote";
}
