/*
 * Wraps Fyber's MoPub interstitial adapter so each interstitial load first refreshes the shared
 * GDPR consent flag through MiterixAdapterConfiguration.updateConsent. The parent loadInterstitial
 * then runs through a static wrapper that logs the call, returns early when DexBridge reports
 * Fyber disabled, and otherwise times the parent call under the com.fyber key.
 */
package com.miterix.api.ads.mediations;

import android.content.Context;

import com.fyber.mediation.mopub.FyberInterstitialForMopub;
import com.mopub.mobileads.CustomEventInterstitial;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.Map;

/**
 * Simple modification that synchronizes GDPR information right before Interstitial load
 *
 */
public class MiterixInterstitialForMopub extends FyberInterstitialForMopub {
    /**
     * The consent refresh must come first, so the parent load starts only after the flag has been
     * set.
     */
    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitial.CustomEventInterstitialListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        MiterixAdapterConfiguration.updateConsent();
        safedk_FyberInterstitialForMopub_loadInterstitial_289fe4b85a473f5361246797e5b88943(this, context, listener, localExtras, serverExtras);
    }

    public static void safedk_FyberInterstitialForMopub_loadInterstitial_289fe4b85a473f5361246797e5b88943(FyberInterstitialForMopub p0,
            Context p1, CustomEventInterstitial.CustomEventInterstitialListener p2, Map p3, Map p4) {
        Logger.d("Fyber|SafeDK: Call> Lcom/fyber/mediation/mopub/FyberInterstitialForMopub;->loadInterstitial(Landroid/content/Context;Lcom/mopub/mobileads/CustomEventInterstitial$CustomEventInterstitialListener;Ljava/util/Map;Ljava/util/Map;)V");
        // On the disabled path, no interstitial is requested and the listener is never passed on.
        if (!DexBridge.isSDKEnabled("com.fyber")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.fyber",
                "Lcom/fyber/mediation/mopub/FyberInterstitialForMopub;->loadInterstitial(Landroid/content/Context;Lcom/mopub/mobileads/CustomEventInterstitial$CustomEventInterstitialListener;Ljava/util/Map;Ljava/util/Map;)V");
        ((MiterixInterstitialForMopub) p0).super$loadInterstitial(p1, p2, p3, p4);
        instance.stopMeasure("Lcom/fyber/mediation/mopub/FyberInterstitialForMopub;->loadInterstitial(Landroid/content/Context;Lcom/mopub/mobileads/CustomEventInterstitial$CustomEventInterstitialListener;Ljava/util/Map;Ljava/util/Map;)V");
    }

    /**
     * A bridge to the parent's loadInterstitial, needed because the static wrapper cannot use
     * super. Calling loadInterstitial on the instance would dispatch to the override and recurse.
     */
    private void super$loadInterstitial(Context p0, CustomEventInterstitial.CustomEventInterstitialListener p1, Map p2,
            Map p3) {
        super.loadInterstitial(p0, p1, p2, p3);
    }
}
