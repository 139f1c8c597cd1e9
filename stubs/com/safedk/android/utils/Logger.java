/*
 * Stand-in for SafeDK's Logger (SafeDK runtime): the debug log of the instrumented calls, written to Android's log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
