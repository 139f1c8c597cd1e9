/*
 * Stand-in for SafeDK's DexBridge (SafeDK runtime), the gate the instrumented code asks before running an SDK's code.
 * Every SDK counts as enabled here.
 */
package com.safedk.android.internal;

import com.safedk.android.analytics.StartTimeStats;

public class DexBridge {

    public static boolean isSDKEnabled(String sdk) {
        return true;
    }

    /** Takes "sdk|signature"; starts measuring the call when the SDK is enabled and says whether it is. */
    public static boolean startMeasureIfSDKEnabled(String sdkAndSignature) {
        int bar = sdkAndSignature.indexOf('|');
        String sdk = sdkAndSignature.substring(0, bar);
        if (!isSDKEnabled(sdk)) {
            return false;
        }
        StartTimeStats.getInstance().startMeasure(sdk, sdkAndSignature.substring(bar + 1));
        return true;
    }

    /** An empty object of the type a descriptor such as "Ljava/lang/String;" names (made by its no-arg constructor), or null. */
    public static Object generateEmptyObject(String descriptor) {
        String className = descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
