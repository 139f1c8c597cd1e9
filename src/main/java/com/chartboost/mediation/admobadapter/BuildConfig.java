package com.chartboost.mediation.admobadapter;

/**
 * The build configuration of the library.
 */
public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.chartboost.mediation.admobadapter";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String CHARTBOOST_MEDIATION_ADMOB_ADAPTER_VERSION = "4.22.1.0.1";
    public static final String FLAVOR = "remote";
}
