/*
 * Checked exception raised when an event payload cannot be delivered. Each public constructor
 * logs, fetches the stats instance and chains to a private constructor. The private constructor's
 * super argument calls logAndStartMeasure, which logs again and returns DexBridge's boolean. That
 * boolean decides whether the exception keeps the caller's message or gets a fixed text saying the
 * SDK is disabled. When the chain returns, the public constructor stops the measure under the same
 * key without the package prefix.
 */
package com.bugsnag.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;

/**
 * Thrown when the event payload is not successfully delivered to Bugsnag for some reason.
 */
public class DeliveryFailureException extends Exception {

    /**
     * A fixed serialVersionUID keeps serialized instances readable for as long as the value stays
     * the same.
     */
    private static final long serialVersionUID = 1501477209400426470L;

    private DeliveryFailureException(String message, StartTimeStats stats) {
        // For example, new DeliveryFailureException("timeout") keeps "timeout" when the result is
        // true and gets the disabled text when it is false.
        super(logAndStartMeasure("Bugsnag|SafeDK: Execution> Lcom/bugsnag/android/DeliveryFailureException;-><init>(Ljava/lang/String;)V", "com.bugsnag.android|Lcom/bugsnag/android/DeliveryFailureException;-><init>(Ljava/lang/String;)V") ? message : "SafeDK: SDK com.bugsnag.android has been disabled");
    }

    private DeliveryFailureException(String message, Throwable cause, StartTimeStats stats) {
        // Only the message is replaced when the result is false; the cause is still passed on.
        super(logAndStartMeasure("Bugsnag|SafeDK: Execution> Lcom/bugsnag/android/DeliveryFailureException;-><init>(Ljava/lang/String;Ljava/lang/Throwable;)V", "com.bugsnag.android|Lcom/bugsnag/android/DeliveryFailureException;-><init>(Ljava/lang/String;Ljava/lang/Throwable;)V") ? message : "SafeDK: SDK com.bugsnag.android has been disabled", cause);
    }

    public DeliveryFailureException(@NonNull String message) {
        // One construction writes this line twice: once here and once more from
        // logAndStartMeasure.
        this(message, logAndGetStats("Bugsnag|SafeDK: Execution> Lcom/bugsnag/android/DeliveryFailureException;-><init>(Ljava/lang/String;)V"));
        StartTimeStats.getInstance().stopMeasure("Lcom/bugsnag/android/DeliveryFailureException;-><init>(Ljava/lang/String;)V");
    }

    public DeliveryFailureException(@NonNull String message, @Nullable Throwable cause) {
        this(message, cause, logAndGetStats("Bugsnag|SafeDK: Execution> Lcom/bugsnag/android/DeliveryFailureException;-><init>(Ljava/lang/String;Ljava/lang/Throwable;)V"));
        StartTimeStats.getInstance().stopMeasure("Lcom/bugsnag/android/DeliveryFailureException;-><init>(Ljava/lang/String;Ljava/lang/Throwable;)V");
    }

    // Logs the constructor entry before the timing stats are fetched
    private static StartTimeStats logAndGetStats(String line) {
        com.safedk.android.utils.Logger.d(line);
        return StartTimeStats.getInstance();
    }

    // Logs the constructor entry, then starts measuring if the SDK is enabled
    private static boolean logAndStartMeasure(String line, String measureKey) {
        com.safedk.android.utils.Logger.d(line);
        // The boolean returned here picks the message handed to the Exception constructor.
        return DexBridge.startMeasureIfSDKEnabled(measureKey);
    }
}
