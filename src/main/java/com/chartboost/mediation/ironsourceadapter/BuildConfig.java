package com.chartboost.mediation.ironsourceadapter;

/**
 * The build configuration of the library.
 */
public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.chartboost.mediation.ironsourceadapter";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String CHARTBOOST_MEDIATION_IRONSOURCE_ADAPTER_VERSION = "4.7.3.1.0.1";
    public static final String FLAVOR = "remote";
}
