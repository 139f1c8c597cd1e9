/*
 * Holds the string keys shared by the EOS code: assignment names looked up in the fetched
 * assignment map, variable names read inside an assignment, and context keys that describe the
 * device.
 */
package com.meldelix.sdk.mobileads.eos;

public final class EOSConstants {

    /**
     * Every assignment key below is built from this prefix, so changing it renames all of them at
     * once; for example BANNER_ASSIGNMENT_KEY becomes "zade_banner".
     */
    public static final String CONTEXT_PREFIX = "zade_";
    public static final String AMAZON_PREBID_ASSIGNMENT_KEY = CONTEXT_PREFIX + "amazon";
    public static final String BANNER_ASSIGNMENT_KEY = CONTEXT_PREFIX + "banner";
    public static final String CONFIG_ASSIGNMENT_KEY = CONTEXT_PREFIX + "config";
    public static final String EAGER_RELOAD_EXPIRED_ADS_ASSIGNMENT_KEY = CONTEXT_PREFIX + "expiredads_retry";
    public static final String MEDIATOR_ASSIGNMENT_KEY = CONTEXT_PREFIX + "mediator";
    public static final String NETWORK_INIT_ASSIGNMENT_KEY = CONTEXT_PREFIX + "network_init";

    /**
     * These name variables read from inside an assignment's variables map rather than assignments
     * themselves, so they carry no prefix.
     */
    public static final String EAGER_RELOAD_EXPIRED_ADS_ENABLED_KEY = "eagerReloadExpiredAdsEnabled";
    public static final String ENABLED_KEY = "enabled";
    public static final String MEDIATOR_VARIABLE_KEY = "mediator";
    public static final String JSON_VARIABLE = "json";
    public static final String CONTEXT_KEY = "context";

    public static final String USE_BLOCKING_UI_THREAD_ENABLED_KEY = "useBlockingUiThread";

    public static final String BANNER_HIDDEN_LOAD_ENABLED_KEY = "bannerHiddenLoadEnabled";

    public static final String BANNER_SIDE_LOAD_ENABLED_KEY = "bannerSideLoadEnabled";

    public static final String ADAPTIVE_BANNER_ROTATE_ENABLED_KEY = "adaptiveBannerRotateEnabled";

    /*
     * Context Keys
     */
    public static final String ANDROID_TEXT = "Android";
    /**
     * The device context keys share the "device." namespace that DEVICE_TEXT spells out on its
     * own.
     */
    public static final String COUNTRY_TEXT = "device.country";
    public static final String LOCALE_TEXT = "device.locale";
    public static final String MANUFACTURER_TEXT = "device.manufacturer";
    public static final String MODEL_TEXT = "device.model";
    public static final String OS_TEXT = "device.os";
    public static final String OS_VERSION_TEXT = "device.osVersion";
    public static final String VERSION_TEXT = "version";
    public static final String DEVICE_TEXT = "device.";


    /**
     * A plain key with no prefix, unlike the assignment keys above.
     */
    public static final String NETWORK_INIT_ISADQUALITY_KEY = "ISAdQuality";

    /**
     * This is a utility class full of only static methods and fields. It should never be instantiated.
     */
    private EOSConstants() {}
}
