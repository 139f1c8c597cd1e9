/*
 * Receives a broadcast carrying a "referrer" string extra and passes it, with the receiving
 * context, to the default Adjust instance. Each entry point first writes an execution line through
 * the SafeDK logger. When DexBridge reports the com.adjust SDK as disabled, onReceive returns at
 * once; otherwise it wraps the real handler in StartTimeStats start and stop calls that share one
 * method key. The public constructor goes through a private one, so the log and the stats lookup
 * run before the superclass is set up, and it stops the constructor measure afterwards.
 */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    public AdjustReferrerReceiver() {
        // The argument is evaluated before the chained constructor runs, so this log line comes
        // before super().
        this(logAndGetStats());
        StartTimeStats.getInstance().stopMeasure("Lcom/adjust/sdk/AdjustReferrerReceiver;-><init>()V");
    }

    private AdjustReferrerReceiver(StartTimeStats stats) {
        super();
        com.safedk.android.utils.Logger.d("Adjust|SafeDK: Execution> Lcom/adjust/sdk/AdjustReferrerReceiver;-><init>()V");
        // Starts the constructor measure that the public constructor stops once this one returns.
        DexBridge.startMeasureIfSDKEnabled("com.adjust|Lcom/adjust/sdk/AdjustReferrerReceiver;-><init>()V");
    }

    // Logs the constructor entry before the timing stats are fetched
    private static StartTimeStats logAndGetStats() {
        com.safedk.android.utils.Logger.d("Adjust|SafeDK: Execution> Lcom/adjust/sdk/AdjustReferrerReceiver;-><init>()V");
        return StartTimeStats.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        com.safedk.android.utils.Logger.d("Adjust|SafeDK: Execution> Lcom/adjust/sdk/AdjustReferrerReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
        // A disabled SDK skips both the timing and the referrer forwarding.
        if (!DexBridge.isSDKEnabled("com.adjust")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.adjust", "Lcom/adjust/sdk/AdjustReferrerReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
        // The start and stop calls use the same key, so the measured span covers only the handler.
        safedk_AdjustReferrerReceiver_onReceive_43ea1faccc87d045aa5800ec193d6e5a(context, intent);
        instance.stopMeasure("Lcom/adjust/sdk/AdjustReferrerReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
    }

    public static String safedk_Intent_getStringExtra_e28799f1590802680b96e7acc3c42412(Intent intent, String str) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->getStringExtra(Ljava/lang/String;)Ljava/lang/String;");
        // A null intent gets the object DexBridge builds for String, so getStringExtra is never
        // called on null.
        if (intent == null) {
            return (String) DexBridge.generateEmptyObject("Ljava/lang/String;");
        }
        return intent.getStringExtra(str);
    }

    public void safedk_AdjustReferrerReceiver_onReceive_43ea1faccc87d045aa5800ec193d6e5a(Context context, Intent intent) {
        String referrer = safedk_Intent_getStringExtra_e28799f1590802680b96e7acc3c42412(intent, "referrer");
        // An intent without a "referrer" extra ends here, and Adjust is not called.
        if (referrer == null) {
            return;
        }
        Adjust.getDefaultInstance().sendReferrer(referrer, context);
    }
}
