package com.chartboost.mediation.metaaudiencenetworkadapter;

/**
 * The build configuration of the library.
 */
public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.chartboost.mediation.metaaudiencenetworkadapter";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String CHARTBOOST_MEDIATION_META_AUDIENCE_NETWORK_ADAPTER_VERSION = "4.6.14.0.2";
    public static final String FLAVOR = "remote";
}
