/*
 * Stand-in for SafeDK's StartTimeStats (SafeDK runtime), which times the SDK calls SafeDK instruments: startMeasure notes
 * when a call, named by its method signature, starts for an SDK; stopMeasure ends it and logs the time it took.
 */
package com.safedk.android.analytics;

import com.safedk.android.utils.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StartTimeStats {

    private static final StartTimeStats sInstance = new StartTimeStats();

    /** Calls being measured, by thread and signature: the SDK and the start time. */
    private final Map<String, Object[]> mStarted = new ConcurrentHashMap<>();

    public static StartTimeStats getInstance() {
        return sInstance;
    }

    public void startMeasure(String sdk, String signature) {
        mStarted.put(key(signature), new Object[] {sdk, System.nanoTime()});
    }

    public void stopMeasure(String signature) {
        Object[] started = mStarted.remove(key(signature));
        if (started == null) {
            return; // the call was not measured (its SDK was disabled)
        }
        long micros = (System.nanoTime() - (Long) started[1]) / 1000;
        Logger.d(started[0] + "|SafeDK: Measured> " + signature + " took " + micros + " us");
    }

    private static String key(String signature) {
        return Thread.currentThread().getId() + ":" + signature;
    }
}
