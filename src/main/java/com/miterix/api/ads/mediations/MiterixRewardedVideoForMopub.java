/*
 * Wraps Fyber's MoPub rewarded video adapter so each load first refreshes the shared GDPR consent
 * flag through MiterixAdapterConfiguration.updateConsent, then runs the parent load through a
 * timed, DexBridge-gated wrapper. The parent method declares Exception but the static wrapper does
 * not. Its try block therefore catches any Throwable and passes it through rethrow$ unchanged, so
 * callers still see the original exception.
 */
package com.miterix.api.ads.mediations;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.fyber.mediation.mopub.FyberRewardedVideoForMopub;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.Map;

/**
 * Simple modification that synchronizes GDPR information right before Rewarded Video load
 *
 */
public class MiterixRewardedVideoForMopub extends FyberRewardedVideoForMopub {
    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        // Consent is refreshed before the parent load runs.
        MiterixAdapterConfiguration.updateConsent();
        safedk_FyberRewardedVideoForMopub_loadWithSdkInitialized_f70de735559798c07d21c1d1301c6516(this, activity, localExtras, serverExtras);
    }

    public static void safedk_FyberRewardedVideoForMopub_loadWithSdkInitialized_f70de735559798c07d21c1d1301c6516(FyberRewardedVideoForMopub p0,
            Activity p1, Map p2, Map p3) {
        // Any Throwable from the parent, checked or not, leaves this method as the same object
        // rather than wrapped in another exception.
        try {
            Logger.d("Fyber|SafeDK: Call> Lcom/fyber/mediation/mopub/FyberRewardedVideoForMopub;->loadWithSdkInitialized(Landroid/app/Activity;Ljava/util/Map;Ljava/util/Map;)V");
            if (!DexBridge.isSDKEnabled("com.fyber")) {
                return;
            }
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.fyber",
                    "Lcom/fyber/mediation/mopub/FyberRewardedVideoForMopub;->loadWithSdkInitialized(Landroid/app/Activity;Ljava/util/Map;Ljava/util/Map;)V");
            ((MiterixRewardedVideoForMopub) p0).super$loadWithSdkInitialized(p1, p2, p3);
            instance.stopMeasure("Lcom/fyber/mediation/mopub/FyberRewardedVideoForMopub;->loadWithSdkInitialized(Landroid/app/Activity;Ljava/util/Map;Ljava/util/Map;)V");
        } catch (Throwable undeclared$) {
            // rethrow$ always throws itself, so this throw is never reached. It only lets the
            // catch block end in a throw statement.
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is unchecked and is not verified when the code runs, so the caught object
        // is thrown with its own type and stack trace.
        throw (T) thrown;
    }

    /**
     * A bridge to the parent's loadWithSdkInitialized. Calling it on the instance would dispatch
     * back to the override and recurse.
     */
    private void super$loadWithSdkInitialized(Activity p0, Map p1, Map p2) throws Exception {
        super.loadWithSdkInitialized(p0, p1, p2);
    }
}
