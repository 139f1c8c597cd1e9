/*
 * Stand-in for SafeDK's ThreadBridge (SafeDK runtime), which reports the threads the instrumented SDKs start. Here the
 * report goes to the log.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.utils.Logger;

public class ThreadBridge {

    public static void sendThreadReport(String sdk) {
        Logger.d(sdk + "|SafeDK: Thread> started from " + Thread.currentThread().getName());
    }
}
