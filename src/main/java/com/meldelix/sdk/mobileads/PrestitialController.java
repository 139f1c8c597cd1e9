package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * PrestitialController is intended for creative ads.  It's like the InterstitialController, but with load intervals.
 */
public class PrestitialController extends InterstitialController implements PrestitialAd, SelectAdsListener
{
    /**
     * Tag for this class's log lines; the precache skip notice uses it.
     */
    private static final String LOG_TAG = PrestitialController.class.getSimpleName();
    PrestitialAdDelegate mAdDelegate;

    /**
     * Keeps track of when the next ad can be loaded.
     */
    private static Map<String, Date> mNextAllowedLoad = Collections.synchronizedMap(new HashMap<String, Date>());

    /**
     * Common constructor.
     *
     *
     * @param container	The Activity to display the ad inside of.
     */
    public PrestitialController(Activity container, PrestitialControllerParameters parameters)
    {
        super(container, parameters);
    }

    @Override
    protected boolean canRetryLoadForConfiguration(AdConfiguration configuration)
    {
        // Retries of a failed load follow the prestitial setting of the configuration, not the
        // interstitial one.
        return configuration.shouldRetryPrestitialLoad();
    }

    @Override
    public void precache()
    {
        // Taken before the memory check, so the interval test compares against the moment
        // precache() was called.
        Date now = new Date();
        Date nextLoadAllowed = mNextAllowedLoad.get(getAdSlotName());

        //Handle memory-related features
        if(MeldelixAdsManager.memoryFeatureEnabled) {
            AdLog.m(LOG_TAG, "precaching " + getAdSlotName(), getActivityContext());
            HashMap<String, Object> memInfoHashMap = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "Precaching " + getAdSlotName());
            getReportService().reportMemoryStats(getAdSlotName(),
                    null, AdEvent.MemoryState.BeforePrecache, (Long)memInfoHashMap.get("USED_PSS"), (Long)memInfoHashMap.get("AVAILABLE_PSS"),
                    MeldelixAdsManager.getMemoryThreshold(), (Long)memInfoHashMap.get("THRESHOLD_PSS"), (Long)memInfoHashMap.get("TOTAL_DEVICE_MEM"),
                    (String)memInfoHashMap.get("MESSAGE"));
            // A failed memory check ends precache here: the load interval is not consulted and the
            // skipped-load callback is not sent.
            if(MeldelixAdsManager.isMemoryThresholdEnabled() && !(Boolean)memInfoHashMap.get("IS_WITHIN_MEMORY_THRESHOLD")) {
                handleAdLoadFailure(AdEvent.FailedLoadAdCause.MemoryThreshold, (String)memInfoHashMap.get("MESSAGE"));
                return;
            }
        }
        // The map is static and keyed by slot name, so the interval holds across every controller
        // for that slot. No entry means no ad has been displayed for the slot yet. A time equal to
        // the limit still counts as too early.
        if (nextLoadAllowed != null && !now.after(nextLoadAllowed))
        {
            AdLog.i(LOG_TAG, "Prestitial load skipped.");
            notifyDelegateSkippedLoad();
        }
        else
        {
            // The second memory report is sent only when a load was actually started.
            super.precache();
            if(MeldelixAdsManager.memoryFeatureEnabled) {
                HashMap<String, Object> memInfoHashMap = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "After precaching " + getAdSlotName());
                getReportService().reportMemoryStats(getAdSlotName(),
                        null, AdEvent.MemoryState.AfterPrecache, (Long)memInfoHashMap.get("USED_PSS"), (Long)memInfoHashMap.get("AVAILABLE_PSS"),
                        MeldelixAdsManager.getMemoryThreshold(), (Long)memInfoHashMap.get("THRESHOLD_PSS"), (Long)memInfoHashMap.get("TOTAL_DEVICE_MEM"),
                        (String)memInfoHashMap.get("MESSAGE"));
            }
        }
    }

    @Override
    public void showIfAvailable()
    {
        // Only IDLE counts as nothing to show; an ad that is still loading is passed to show().
        if (mLoadState == Interstitial.LoadState.IDLE)
        {
            if (AdLog.isEnabled())
            {
                AdLog.i(LOG_TAG, "An attempt to show an ad was made, but no ad was loading or loaded");
            }
            notifyDelegateSkippedAd();
        }
        else
        {
            show(null, true, null);
        }
    }

    @Override
    void reset()
    {
        // While a load is in progress and the display is waiting for it, the display state and
        // completion flag are cleared before the base reset runs.
        if (mLoadState == Interstitial.LoadState.LOADING_AD && mDisplayState  == Interstitial.DisplayState.WAITING_FOR_AD)
        {
            mDisplayState = Interstitial.DisplayState.IDLE;
            mAdCompleted = false;
        }

        super.reset();
    }

    @Override
    public void destroy()
    {
        super.destroy();

        // When destruction is deferred, the delegate is kept so callbacks still reach it until the
        // deferred destroy finishes.
        if(!mDestroyDeferred)
        {
            mAdDelegate = null;
        }
    }

    @Override
    public float getVolumeForAd()
    {
        // With no delegate the ad plays at full volume.
        if (mAdDelegate == null)
        {
            return 1.0f;
        }

        return mAdDelegate.getVolumeForAd(getAdSlotName());
    }

    @Override
    protected AdValidation validateAdModel(LineItem ad)
    {
        // set slot type to prestitial from interstitial
        if (ad != null && LineItem.AdSlotType.Interstitial.equals(ad.getAdSlotType()))
        {
            // The ad model is changed in place so that the base validation sees the Prestitial
            // slot type.
            ad.setAdSlotType(LineItem.AdSlotType.Prestitial);
        }
        return super.validateAdModel(ad);
    }

    @Override
    public void onClickedAd(CreativeAdapter creative)
    {
        if (mAdDelegate != null)
        {
            mAdDelegate.onClickedAd(getAdSlotName());
        }

        // The delegate hears of the click before the base class handles it.
        super.onClickedAd(creative);
    }

    /**
     * Sets the object to notify of delegate events.
     *
     * @param adDelegate
     */
    @Override
    public void setDelegate(PrestitialAdDelegate adDelegate)
    {
        mAdDelegate = adDelegate;
    }

    /**
     * Notify the delegate that an ad has loaded.
     */
    @Override
    void notifyDelegateLoadedAd()
    {
        if (mAdDelegate != null)
        {
            mAdDelegate.onLoadedAd(getAdSlotName());
        }
    }

    /**
     * Notify the delegate that an ad failed to load.
     */
    @Override
    void notifyDelegateFailedToLoadAd()
    {
        if (mAdDelegate != null)
        {
            mAdDelegate.onFailedToLoadAd(getAdSlotName());
        }
    }

    /**
     * Notify the delegate that an ad wasn't loaded because it didn't pass thru memory threshold.
     */
    @Override
    void notifyDelegateFailedMemoryThreshold(String message)
    {
        if (mAdDelegate != null)
        {
            mAdDelegate.onFailedMemoryThreshold(message, getAdSlotName());
        }
    }

    /**
     * Notify the delegate that an ad has shown.
     */
    @Override
    void notifyDelegateDisplayedAd()
    {
        if (mAdDelegate != null)
        {
            mAdDelegate.onDisplayedAd(getAdSlotName());
        }

        // set the next time you can load a creative
        int loadInterval = mAdResult.ad.getPrestitialLoadInterval();
        // A zero or negative interval on the ad falls back to the configured default.
        if (loadInterval <= 0)
        {
            loadInterval = getConfiguration().getDefaultPrestitialLoadIntervalSeconds();
        }
        // The interval is counted from display, not from load. The long literal keeps the
        // multiplication in long: an interval of 30 gives now + 30000 ms.
        long nextLoaded = System.currentTimeMillis() + loadInterval * 1000l;
        mNextAllowedLoad.put(getAdSlotName(), new Date(nextLoaded));
    }

    /**
     * Notify the delegate that an ad failed to appear.
     */
    @Override
    void notifyDelegateFailedToDisplayAd(boolean willRetry)
    {
        if (mAdDelegate != null)
        {
            mAdDelegate.onFailedToDisplayAd(getAdSlotName());
        }
    }

    /**
     * Notify the delegate that an ad was dismissed.
     */
    @Override
    void notifyDelegateDismissedAd()
    {
        if (mAdDelegate != null)
        {
            mAdDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted);
        }
    }

    /**
     * Notify the delegate that the ad was skipped.
     */
    @Override
    void notifyDelegateSkippedAd()
    {
        if (mAdDelegate != null)
        {
            mAdDelegate.onSkippedAd(getAdSlotName());
        }
    }

    /**
     * Notify the delegate that the ad load was skipped due to load interval limit.
     */
    void notifyDelegateSkippedLoad()
    {
        if (mAdDelegate != null)
        {
            mAdDelegate.onSkippedAdLoad(getAdSlotName());
        }
    }

    @Override
    protected boolean shouldShowAd()
    {
        // Prestitials never decline to show once the base class asks.
        return true;
    }
}
