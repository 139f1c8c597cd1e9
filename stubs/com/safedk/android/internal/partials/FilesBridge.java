/*
 * Stand-in for SafeDK's FilesBridge (SafeDK runtime), the file-access gate of the instrumented SDKs. Every SDK may use
 * files here.
 */
package com.safedk.android.internal.partials;

public class FilesBridge {

    public static boolean isFilesEnabled(String sdk) {
        return true;
    }
}
