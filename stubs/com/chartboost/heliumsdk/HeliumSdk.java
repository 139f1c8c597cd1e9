/*
 * Stand-in for com.chartboost.heliumsdk.HeliumSdk of Chartboost Mediation (Helium).
 * start() needs an app id and app signature, else didInitialize gets an Error. It starts the partner networks whose
 * adapter library the game ships (found by the adapter's BuildConfig class) except those the options skip, calls
 * didInitialize(null) on the main thread and then publishes the partner initialisation results to every subscriber
 * (one subscribing later gets the last results). The privacy and user-id setters keep their values.
 * Impression-level revenue data: observers subscribe with subscribeIlrd; the stand-in ads publish each impression's
 * data through publishIlrd, and read isStarted / getStartedPartnerIds (stand-in helpers, not SDK API).
 */
package com.chartboost.heliumsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.chartboost.heliumsdk.controllers.PartnerController;
import com.chartboost.heliumsdk.domain.PartnerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class HeliumSdk {

    public interface HeliumSdkListener {
        void didInitialize(Error error);
    }

    // partner id -> a class of the partner's adapter library
    private static final String[][] PARTNER_ADAPTERS = {
            {"admob", "com.chartboost.mediation.admobadapter.BuildConfig"},
            {"amazon_aps", "com.chartboost.mediation.amazonpublisherservicesadapter.BuildConfig"},
            {"applovin", "com.chartboost.mediation.applovinadapter.BuildConfig"},
            {"facebook", "com.chartboost.mediation.metaaudiencenetworkadapter.BuildConfig"},
            {"fyber", "com.chartboost.mediation.digitalturbineexchangeadapter.BuildConfig"},
            {"google_googlebidding", "com.chartboost.mediation.googlebiddingadapter.BuildConfig"},
            {"inmobi", "com.chartboost.mediation.inmobiadapter.BuildConfig"},
            {"ironsource", "com.chartboost.mediation.ironsourceadapter.BuildConfig"},
            {"unity", "com.chartboost.mediation.unityadsadapter.BuildConfig"},
            {"vungle", "com.chartboost.mediation.vungleadapter.BuildConfig"},
    };

    private static volatile HeliumSdk instance;

    private static final List<PartnerInitializationResultsObserver> sInitializationObservers = new CopyOnWriteArrayList<>();
    private static volatile PartnerInitializationResultsData sInitializationResults;
    private static final List<HeliumIlrdObserver> sIlrdObservers = new CopyOnWriteArrayList<>();

    private static boolean sSubjectToGDPR;
    private static boolean sUserHasGivenConsent;
    private static boolean sCCPAConsent;
    private static String sUserIdentifier;

    private final PartnerController partnerController;

    private HeliumSdk(PartnerController partnerController) {
        this.partnerController = partnerController;
    }

    public static void start(Context context, String appId, String appSignature,
                             HeliumInitializationOptions options, final HeliumSdkListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // This stub fails start only on an empty app id or signature and contacts no server, so
        // any non-empty pair starts it; the real Chartboost Mediation SDK checks its credentials
        // with Chartboost's backend, and a wrong pair fails there.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSignature)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.didInitialize(new Error("Chartboost Mediation needs an app id and an app signature"));
                }
            });
            return;
        }

        final Map<String, PartnerAdapter> adapters = new TreeMap<>();
        final JSONArray success = new JSONArray();
        final JSONArray skipped = new JSONArray();
        for (String[] partner : PARTNER_ADAPTERS) {
            final long start = System.currentTimeMillis();
            try {
                Class.forName(partner[1]);
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (options != null && options.getSkippedPartnerIds().contains(partner[0])) {
                skipped.put(partner[0]);
                continue;
            }
            adapters.put(partner[0], new PartnerAdapter(partner[0]));
            try {
                success.put(new JSONObject().put("partner", partner[0]).put("start", start)
                        .put("end", System.currentTimeMillis()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        final JSONObject results = new JSONObject();
        try {
            results.put("session_id", UUID.randomUUID().toString());
            results.put("success", success);
            results.put("failure", new JSONArray());
            results.put("in_progress", new JSONArray());
            results.put("skipped", skipped);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        final HeliumSdk sdk = new HeliumSdk(new PartnerController(adapters));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                instance = sdk;
                listener.didInitialize(null);
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sInitializationResults = new PartnerInitializationResultsData(results);
                for (PartnerInitializationResultsObserver observer : sInitializationObservers) {
                    observer.onPartnerInitializationResultsReady(sInitializationResults);
                }
            }
        });
    }

    public static void subscribeInitializationResults(final PartnerInitializationResultsObserver observer) {
        sInitializationObservers.add(observer);
        final PartnerInitializationResultsData results = sInitializationResults;
        if (results != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    observer.onPartnerInitializationResultsReady(results);
                }
            });
        }
    }

    public static void subscribeIlrd(HeliumIlrdObserver observer) {
        sIlrdObservers.add(observer);
    }

    public static void unsubscribeIlrd(HeliumIlrdObserver observer) {
        sIlrdObservers.remove(observer);
    }

    /** Stand-in helper: tells the ILRD observers of an impression. */
    public static void publishIlrd(String placementName, JSONObject ilrdInfo) {
        final HeliumImpressionData impressionData = new HeliumImpressionData(placementName, ilrdInfo);
        for (HeliumIlrdObserver observer : sIlrdObservers) {
            observer.onImpression(impressionData);
        }
    }

    /** Stand-in helper: whether start() has succeeded. */
    public static boolean isStarted() {
        return instance != null;
    }

    /** Stand-in helper: the ids of the started partner networks, sorted. */
    public static List<String> getStartedPartnerIds() {
        final HeliumSdk sdk = instance;
        return sdk != null ? new ArrayList<>(sdk.partnerController.getAdapters().keySet()) : new ArrayList<String>();
    }

    /**
     * The privacy and user-id setters in this stub only store their values, and nothing here reads
     * them; the real SDK applies these settings to its ad requests and its partner networks.
     */
    public static void setSubjectToGDPR(boolean isSubject) {
        sSubjectToGDPR = isSubject;
    }

    public static void setUserHasGivenConsent(boolean hasGivenConsent) {
        sUserHasGivenConsent = hasGivenConsent;
    }

    public static void setCCPAConsent(boolean hasGivenConsent) {
        sCCPAConsent = hasGivenConsent;
    }

    public static void setUserIdentifier(String userIdentifier) {
        sUserIdentifier = userIdentifier;
    }
}
