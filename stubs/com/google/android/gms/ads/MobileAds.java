/*
 * Stand-in for com.google.android.gms.ads.MobileAds of Google Mobile Ads. initialize() looks for the GMA mediation
 * adapters of the networks the SDK mediates (a class per network, present only when the game ships that adapter),
 * and answers on the main thread with the status of each one it can load (READY, with the time it took) and of
 * the SDK itself.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class MobileAds {

    private static final VersionInfo VERSION = new VersionInfo(22, 1, 0);

    private static final String[] MEDIATION_ADAPTER_CLASS_NAMES = {
            "com.google.ads.mediation.applovin.AppLovinMediationAdapter",
            "com.google.ads.mediation.chartboost.ChartboostMediationAdapter",
            "com.google.ads.mediation.facebook.FacebookMediationAdapter",
            "com.google.ads.mediation.fyber.FyberMediationAdapter",
            "com.google.ads.mediation.inmobi.InMobiMediationAdapter",
            "com.google.ads.mediation.ironsource.IronSourceMediationAdapter",
            "com.google.ads.mediation.unity.UnityMediationAdapter",
            "com.google.ads.mediation.vungle.VungleMediationAdapter",
    };

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        final long start = System.currentTimeMillis();
        final Map<String, AdapterStatus> statusMap = new HashMap<>();
        for (String className : MEDIATION_ADAPTER_CLASS_NAMES) {
            final long adapterStart = System.currentTimeMillis();
            try {
                Class.forName(className);
            } catch (ClassNotFoundException e) {
                continue;
            }
            statusMap.put(className, status(AdapterStatus.State.READY, System.currentTimeMillis() - adapterStart));
        }
        statusMap.put(MobileAds.class.getName(), status(AdapterStatus.State.READY, System.currentTimeMillis() - start));

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus() {
                    @Override
                    public Map<String, AdapterStatus> getAdapterStatusMap() {
                        return statusMap;
                    }
                });
            }
        });
    }

    public static VersionInfo getVersion() {
        return VERSION;
    }

    private static AdapterStatus status(final AdapterStatus.State state, final long latency) {
        return new AdapterStatus() {
            @Override
            public State getInitializationState() {
                return state;
            }

            @Override
            public int getLatency() {
                return (int) latency;
            }
        };
    }
}
