/*
 * Asks a disable switch class, looked up by name only at run time, whether the adapter named by
 * the caller may initialize, and answers false whenever the switch cannot give an answer. Nothing
 * is cached, so each call repeats the lookup.
 */
package com.google.ads.mediation.facebook;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;

public class ZadeAdNetworkDisableSwitchUtils {
    private final static String GAM_AD_NETWORK_DISABLE_SWITCH_CLASSNAME = "com.meldelix.sdk.mobileads.GAMAdNetworkDisableSwitch";
    private final static String IS_BLOCKED_BY_ZADE_METHOD_NAME = "isBlockedByZade";

    public final static String SUCCESSFULLY_DISABLED_MESSAGE = "Initialization failed: Network Initialization disabled by ZADE";

    // Uses reflection to check whether ZADE has blocked Mediation Adapter from initializing
    static public boolean isBlockedByZade(String mediationAdapterClassName) {
        try {
            // getDeclaredMethod matches only a method declared on that class itself with one
            // String parameter, and invoke with a null receiver calls it as a static method.
            Object response = Class.forName(GAM_AD_NETWORK_DISABLE_SWITCH_CLASSNAME).getDeclaredMethod(IS_BLOCKED_BY_ZADE_METHOD_NAME, String.class).invoke(null, mediationAdapterClassName);

            // A Boolean result is unboxed as returned, while a null result counts as not blocked.
            if(response != null) {
                return (Boolean) response;
            } else {
                return false;
            }
        }
        // A missing or failing switch is logged and treated as not blocked
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.w(mediationAdapterClassName, String.format("Failed to check whether ZADE blocked initialization - %s", e.getMessage()));
            return false;
        }
    }
}
