/*
 * Connects the ad SDK to MoPub, which it reaches only through MoPubSdkWrapper's reflection.
 * initialize stores the context, delegate, report service, debug flag and preinit context, and
 * every later initialization step reads them. If no networks are listed for preinitialization,
 * initializeSdkIfNecessary starts MoPub directly. Otherwise preInitializeNetworkSdks starts the
 * listed network SDKs first, and its completion callback runs the full start with those networks
 * marked as excluded. Each finished stage is reported with its duration and adapter metadata.
 * MoPub impressions come back through didTrackMoPubImpression and go on to the delegates.
 */
package com.meldelix.sdk.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meldelix.sdk.mobileads.config.MediatorContext;
import com.meldelix.sdk.mobileads.config.MoPubPreinitContext;
import com.meldelix.sdk.mobileads.mediator.Mediator;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MoPubMediator implements Mediator, MoPubImpressionTrackDelegate{

    private static final String LOG_TAG = MoPubMediator.class.getSimpleName();

    private AdsDelegate delegate;

    private AdReportService reportService;

    private Context context;

    /**
     * Holds the tracker object that MoPubSdkWrapper.createImpressionTracker returns. It stays null
     * if creation failed.
     */
    private Object meldelixMoPubImpressionTracker;

    /**
     * Supplies the ad unit id, the preinitialized network names and the per-network
     * configurations. It must be set by initialize before any initialization method runs, because
     * each of them reads it.
     */
    private MoPubPreinitContext mMoPubPreinitContext;

    private boolean isDebugLogEnabled;

    private AdsILRDDelegate adsILRDDelegate;

    /**
     * Only stores its arguments and starts nothing. mediatorContext is not kept.
     */
    @Override
    public void initialize(Context context, MoPubPreinitContext mopubPreinitContext,
                           AdsDelegate delegate, AdReportService reportService, boolean isDebugLogEnabled, MediatorContext mediatorContext) {
        AdLog.i(LOG_TAG, "Initialize");
        this.context = context;
        this.delegate = delegate;
        this.reportService = reportService;
        this.isDebugLogEnabled = isDebugLogEnabled;
        this.mMoPubPreinitContext = mopubPreinitContext;
    }

    /**
     * Starts MoPub here only when no networks are listed. When some are listed, the start is left
     * to the completion callback of preInitializeNetworkSdks, so calling only this method in that
     * case does not start MoPub.
     */
    @Override
    public void initializeSdkIfNecessary() {
        AdLog.i(LOG_TAG, "Initialize MoPub Sdk.");
        if (!hasPreInitializedNetworks()) {
            doInitializeMoPubSdk();
        }
    }

    /**
     * initialize MoPub SDK
     * The MoPub SDK is accessed through reflection.
     */
    private void doInitializeMoPubSdk() {
        AdLog.i(LOG_TAG, "Do initialize MoPub Sdk.");
        try {
            // Each wrapper owns a fresh configuration builder for the ad unit. If any MoPub class
            // cannot be loaded, the method returns through the ClassNotFoundException branch and
            // skips the consent receiver registration below.
            final MoPubSdkWrapper moPubSdkWrapper = new MoPubSdkWrapper(mMoPubPreinitContext.getAdUnitId());
            moPubSdkWrapper.enableMoPubLogger(isDebugLogEnabled);
            // The preinitialized names go to the builder as excluded networks. The wrapper skips
            // this call for a null or empty array.
            moPubSdkWrapper.setExcludedNetworks(mMoPubPreinitContext.getPreInitializedNetworks());
            final Object sdkConfiguration = moPubSdkWrapper.buildSdkConfiguration(
                    mMoPubPreinitContext.getMediatedNetworkConfigurations(),
                    context.getApplicationContext());
            // Start time for the reported duration. For example, a start at 1000 ms and a listener
            // call at 1450 ms reports 450.
            final long moPubInitTime = System.currentTimeMillis();
            // initializeSdk is posted to the main looper, so this method returns before MoPub
            // starts. Failures inside the posted call are only logged.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        moPubSdkWrapper.callMoPubInitializationMethod("initializeSdk", context, sdkConfiguration, new Runnable() {
                            @Override
                            public void run() {
                                // With the flag true, adapters whose class name is in the
                                // preinitialized list are left out of this report. The last
                                // argument is false here and true in the preinitialization report.
                                reportService.reportNetworksInitialized(
                                        getNetworksMetadata(mMoPubPreinitContext.getPreInitializedNetworks(), true),
                                        System.currentTimeMillis() - moPubInitTime,
                                        MediatorType.MOPUB,
                                        false
                                );
                                // Apply the current consent status once the SDK is initialized.
                                MoPubSdkWrapper.updateConsent();
                                if (delegate != null) {
                                    delegate.mediatorSdkInitializationFinished("mopub", "Initialization has been finished!");
                                }
                                AdLog.i(LOG_TAG, "MoPub SDK initialized.");
                            }
                        });
                    } catch (Exception e) {
                        AdLog.e(LOG_TAG, "MoPub SDK failed to initialize. reason:" + e.getMessage(), e);
                    }
                }
            });
            // Runs right after posting, so the tracker can be created before MoPub's
            // initialization has finished.
            initMoPubImpressionTracker();
        } catch (ClassNotFoundException e) {
            return;
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            AdLog.e(LOG_TAG, "Failed to create SdkConfiguration$Builder: " + e.getMessage());
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Failed to initialize MoPub SDK. " + e.getMessage());
        }
        // Add broadcast receiver to call updateConsent
        // when a consent change event is received.
        IntentFilter gdprChangeIntentFilter = new IntentFilter("com.meldelix.ads.consent.changed");
        // Reached after any logged failure as well as after success, but not after the
        // ClassNotFoundException return. It routes each consent-change broadcast to
        // MoPubSdkWrapper.updateConsent.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MoPubSdkWrapper.updateConsent();
            }
        }, gdprChangeIntentFilter);
    }

    @Override
    public void preInitializeNetworkSdks() {
        AdLog.i(LOG_TAG, "Pre-initialize network SDKs.");
        // With no listed networks this does nothing, and initializeSdkIfNecessary performs the
        // start instead.
        if (!hasPreInitializedNetworks()) {
            return;
        }
        try {
            MoPubSdkWrapper moPubSdkWrapper = new MoPubSdkWrapper(mMoPubPreinitContext.getAdUnitId());
            moPubSdkWrapper.enableMoPubLogger(isDebugLogEnabled);
            // The early return guarantees a non-empty array here, which setAlternativeNetworks
            // needs because it has no null check.
            moPubSdkWrapper.setAlternativeNetworks(mMoPubPreinitContext.getPreInitializedNetworks());
            final Object sdkConfiguration = moPubSdkWrapper.buildSdkConfiguration(
                    mMoPubPreinitContext.getMediatedNetworkConfigurations(),
                    context.getApplicationContext());
            final long moPubInitTime = System.currentTimeMillis();

            // Unlike the full start, this call runs on the calling thread. When its listener
            // fires, the preinitialization is reported and doInitializeMoPubSdk chains the full
            // start.
            moPubSdkWrapper.callMoPubInitializationMethod("meldelixInitializeNetworkSdks", context, sdkConfiguration, new Runnable() {
                @Override
                public void run() {
                    // With the flag false, no adapter is skipped, so every registered adapter is
                    // reported. The true argument marks this as the preinitialization report.
                    reportService.reportNetworksInitialized(
                            getNetworksMetadata(mMoPubPreinitContext.getPreInitializedNetworks(), false),
                            System.currentTimeMillis() - moPubInitTime,
                            MediatorType.MOPUB,
                            true
                    );
                    AdLog.i(LOG_TAG, "Network SDK pre-initialized.");
                    doInitializeMoPubSdk();
                }
            });
        }  catch (ClassNotFoundException e) {
            return;
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to create SdkConfiguration$Builder: " + e.getMessage());
            }
        } catch (Exception e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to pre-initialize network SDKs. " + e.getMessage());
            }
        }
    }

    /**
     * True only for a non-null array with at least one entry, so both null and {} give false.
     */
    public boolean hasPreInitializedNetworks() {
        String[] preInitializedNetworks = mMoPubPreinitContext.getPreInitializedNetworks();
        return preInitializedNetworks != null && preInitializedNetworks.length > 0;
    }

    /**
     * Builds a map from adapter name to {sdkVersion, adapterVersion} from MoPub's registered
     * adapter configurations, using each entry's key as a class name. When isPreInitMetadata is
     * true, entries whose class name is in excludedNetworks are skipped. An entry whose lookup
     * throws is logged and left out. Two entries with the same adapter name leave only the later
     * one.
     */
    private static Map<String, Map<String, String>> getNetworksMetadata(final String[] excludedNetworks, boolean isPreInitMetadata) {
        Map<String, Map<String, String>> networksMetadata = new HashMap<>();
        for (Map.Entry<String, Object> entry : MoPubSdkWrapper.getAdapterConfigObjects().entrySet()) {
            try {
                Class networkClass = MoPubSdkWrapper.getMoPubClass(entry.getKey());
                if (isPreInitMetadata && excludedNetworks != null && Arrays.asList(excludedNetworks).contains(networkClass.getName())) {
                    continue;
                }
                String adapterName = MoPubSdkWrapper.getAdapterName(networkClass, entry);
                final String sdkVersion = MoPubSdkWrapper.getSdkVersion(networkClass, entry);
                final String adapterVersion = MoPubSdkWrapper.getAdapterVersion(networkClass, entry);
                networksMetadata.put(
                        adapterName, new HashMap<String, String>() {
                            {
                                put("sdkVersion", sdkVersion);
                                put("adapterVersion", adapterVersion);
                            }
                        });
            } catch (Exception e) {
                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "getNetworksMetadata failed for " + entry.getKey() + " with message: " + e.getMessage());
                }
            }
        }
        return networksMetadata;
    }

    /**
     * Every failure is only logged, which leaves meldelixMoPubImpressionTracker unset.
     */
    private void initMoPubImpressionTracker() {
        try {
            meldelixMoPubImpressionTracker = MoPubSdkWrapper.createImpressionTracker(this);
        } catch (ClassNotFoundException ex) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to load class: " + ex);
            }
        } catch (NoSuchMethodException ex) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to find method: " + ex);
            }
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException ex) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to initialize meldelixMoPubImpressionTracker: ", ex);
            }
        } catch (Exception e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to initialize meldelixMoPubImpressionTracker: ", e);
            }
        }
    }

    @Override
    public void didTrackMoPubImpression(JSONObject data) {
        // Without a delegate nothing is forwarded, not even to the ILRD delegate.
        if (delegate == null) { return; }
        // The data is tagged "mopub". A null result is not passed to the main delegate.
        MeldelixImpressionData impressionData = MeldelixImpressionData.create(data, "mopub");
        if (impressionData != null) {
            delegate.didTrackImpression(impressionData);
        }
        if (adsILRDDelegate != null) {
            adsILRDDelegate.didTrackImpression(impressionData);
        }
    }

    /**
     * Replaces any earlier ILRD delegate, and null clears it.
     */
    @Override
    public void setAdsILRDDelegate(AdsILRDDelegate delegate) {
        this.adsILRDDelegate = delegate;
    }
}
