/*
 * Wraps Fyber's MoPub banner adapter so each banner load first refreshes the shared GDPR consent
 * flag through MiterixAdapterConfiguration.updateConsent. It then runs the parent loadBanner
 * through a wrapper that logs the call, skips it when DexBridge reports Fyber disabled, and times
 * it with StartTimeStats.
 */
package com.miterix.api.ads.mediations;

import android.content.Context;

import com.fyber.mediation.mopub.FyberBannerForMopub;
import com.mopub.mobileads.CustomEventBanner;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.Map;

/**
 * Simple modification that synchronizes GDPR information right before Banner load
 *
 */
public class MiterixBannerForMopub extends FyberBannerForMopub {
    /**
     * Consent is updated before the load is forwarded, so the parent starts loading only after the
     * flag has been refreshed.
     */
    @Override
    protected void loadBanner(Context context, CustomEventBanner.CustomEventBannerListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        MiterixAdapterConfiguration.updateConsent();
        safedk_FyberBannerForMopub_loadBanner_4e76e126b2b8f637e11eb01800df947f(this, context, listener, localExtras, serverExtras);
    }

    public static void safedk_FyberBannerForMopub_loadBanner_4e76e126b2b8f637e11eb01800df947f(FyberBannerForMopub p0,
            Context p1, CustomEventBanner.CustomEventBannerListener p2, Map p3, Map p4) {
        Logger.d("Fyber|SafeDK: Call> Lcom/fyber/mediation/mopub/FyberBannerForMopub;->loadBanner(Landroid/content/Context;Lcom/mopub/mobileads/CustomEventBanner$CustomEventBannerListener;Ljava/util/Map;Ljava/util/Map;)V");
        // When Fyber is disabled, no banner is requested and the listener is never handed to the
        // parent.
        if (!DexBridge.isSDKEnabled("com.fyber")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.fyber",
                "Lcom/fyber/mediation/mopub/FyberBannerForMopub;->loadBanner(Landroid/content/Context;Lcom/mopub/mobileads/CustomEventBanner$CustomEventBannerListener;Ljava/util/Map;Ljava/util/Map;)V");
        ((MiterixBannerForMopub) p0).super$loadBanner(p1, p2, p3, p4);
        instance.stopMeasure("Lcom/fyber/mediation/mopub/FyberBannerForMopub;->loadBanner(Landroid/content/Context;Lcom/mopub/mobileads/CustomEventBanner$CustomEventBannerListener;Ljava/util/Map;Ljava/util/Map;)V");
    }

    /**
     * A bridge to the parent's loadBanner. Calling loadBanner on the instance from the static
     * wrapper would dispatch to the override and loop.
     */
    private void super$loadBanner(Context p0, CustomEventBanner.CustomEventBannerListener p1, Map p2, Map p3) {
        super.loadBanner(p0, p1, p2, p3);
    }
}
