/*
 * Switches the Nimbus adapter's test mode through reflection, so this code builds and runs without
 * that adapter on the classpath; any lookup or invocation failure is only logged.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Method;

public class MeldelixNimbusMediator {
    private static final String LOG_TAG = MeldelixNimbusMediator.class.getSimpleName();

    static final String NIMBUS_ADAPTER_CONFIGURATION_CLASS_NAME = "com.mopub.mobileads.NimbusAdapterConfiguration";
    static final String NIMBUS_SET_TOGGLE_TEST_MODE_METHOD_NAME = "setToggleTestMode";

    public static void toggleNimbusTestMode(boolean isEnabled) {
        try {
            final Class<?> nimbusAdapterConfigurationClass = Class.forName(NIMBUS_ADAPTER_CONFIGURATION_CLASS_NAME);
            final Method enableTestModeMethod = nimbusAdapterConfigurationClass.getDeclaredMethod(NIMBUS_SET_TOGGLE_TEST_MODE_METHOD_NAME, boolean.class);
            // The null receiver invokes it as a static method; a missing or non-static method
            // throws and lands in the catch.
            enableTestModeMethod.invoke(null, isEnabled);
        } catch (Exception e) {
            if (AdLog.isEnabled())
                AdLog.e(LOG_TAG, "Failed to enable Nimbus test Mode " + e.getMessage());
        }
    }
}
