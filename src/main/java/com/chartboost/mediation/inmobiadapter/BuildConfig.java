package com.chartboost.mediation.inmobiadapter;

/**
 * The build configuration of the library.
 */
public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.chartboost.mediation.inmobiadapter";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String CHARTBOOST_MEDIATION_INMOBI_ADAPTER_VERSION = "4.10.5.4.3";
    public static final String FLAVOR = "remote";
}
