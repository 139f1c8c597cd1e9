/*
 * Stand-in for SafeDK's PackagemanagerBridge (SafeDK runtime), the gate on the instrumented SDKs' PackageManager
 * queries. Every SDK may query here.
 */
package com.safedk.android.internal.partials;

public class PackagemanagerBridge {

    public static boolean isPackageManagerEnabled(String sdk) {
        return true;
    }
}
