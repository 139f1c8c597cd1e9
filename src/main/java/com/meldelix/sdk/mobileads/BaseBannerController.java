/*
 * Drives a rotating banner ad slot through two state machines: a load state (idle, loading, ready,
 * failed) and a display state (waiting to rotate, rotation failed, displayed, hidden). Control
 * runs from container visibility into rotate(), then loadAd(), whose selectAds response arrives in
 * onSelectAdsComplete. loadNextCreative() then walks the returned line items, building and loading
 * one creative adapter at a time until one reports back through onLoadedAd or all of them fail. A
 * loaded ad is shown by presentAd(), which swaps the queued adapter into the container and arms
 * the next rotation timer through startRotation(). The rotation, creative-timeout and
 * delayed-reload runnables are posted to the shared handler and removed by the matching stop or
 * cancel method, and late callbacks are dropped by checking the request id, the queued adapter or
 * the destroyed flag.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.BannerAdSizes;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base for banner slots; subclasses supply the creative type, placement, default rotation
 * interval, opacity, volume and delegate notifications through the abstract methods near the end,
 * while this class owns the request, load, display and rotation flow and receives container,
 * adapter and select-ads callbacks.
 */
abstract class BaseBannerController extends BaseAdSlotController implements BannerAd, BannerAdContainerDelegate, CreativeAdapterDelegate, SelectAdsListener {

    private static final String LOG_TAG = BannerController.class.getSimpleName();

    /**
     * Load state of the current request: IDLE until loadAd sets LOADING_AD, then AD_READY from
     * handleAdLoad or FAILED_TO_LOAD_AD from handleAdLoadFailure; presentAd, destroy and a hide
     * with hidden-load disabled put it back to IDLE.
     */
    protected Banner.LoadState mLoadState = Banner.LoadState.IDLE;
    /**
     * Display state: READY_TO_ROTATE means the container is visible and waiting for the next ad,
     * and presentAd refuses to show anything unless it holds; handleAdFailure only acts in that
     * state, which keeps one failed attempt from being reported twice.
     */
    protected Banner.DisplayState mDisplayState = Banner.DisplayState.HIDDEN;

    /**
     * The queued adapter and result hold the ad being loaded, the plain ones the ad on screen;
     * presentAd moves queued into current, so both pairs can be set at once while a precache loads
     * behind a displayed ad.
     */
    protected CreativeAdapter mQueuedCreativeAdapter;
    protected CreativeAdapter mCreativeAdapter;
    protected AdSlotResult mQueuedAdResult;
    protected AdSlotResult mAdResult;

    /**
     * Cause reported when loadNextCreative runs out of line items; onSelectAdsComplete sets it to
     * Unfulfilled for each new result and it becomes LoadLineItemFailed once any line item fails
     * validation, adapter creation or a non-third-party load.
     */
    private AdEvent.FailedLoadAdCause mFailedLoadAdCause;

    /**
     * Set in rotate when a new display attempt begins; presentAd and handleAdFailure report
     * durations measured from it.
     */
    private long mAttemptStartTime;
    private long mCreativeLoadStartTime;
    /**
     * Reset both when a new creative starts loading and when presentAd reuses the current adapter;
     * onLoadedAd uses it to time a hidden third-party impression.
     */
    private long mCreativeNewAndReusableLoadStartTime;

    private final AdContainer mAdContainer;
    /**
     * Non-null exactly while a rotation callback is posted or just created; stopRotation removes
     * it and reports whether one was pending.
     */
    private Runnable mRotationDelayRunnable = null;
    private Runnable mLoadAdDelayRunnable = null;

    private FacebookDelegate mFBDelegate = null;

    private boolean mIsPrecache = false;
    /**
     * Incremented in rotate for each attempt started outside LOADING_AD; reports send it minus
     * one.
     */
    private int mAttemptCount = 0;
    private long mLastHiddenTime = 0;
    private long mLastVisibleTime = 0;
    private int mVisibleCount = 0;
    /**
     * Loads started since the last startRotation; loadAdWithDelay uses it as the power of the
     * back-off exponent, so each extra load without a display doubles the delay at the default
     * exponent.
     */
    private int mLoadCountWhileRotating = 0;
    /**
     * Fallback exponent used only when neither the current ad result nor the configuration gives a
     * positive value.
     */
    private float mDefaultLoadRetryBackOffExponent = 2.0f;
    /**
     * Maximum banner size from setMaxAdSize, sent to adapters through createUserInfoMap and, when
     * a mediator is set, in the load report.
     */
    private int mMaxAdWidth;
    private int mMaxAdHeight;
    private long mRequestStartTime = 0;
    /**
     * Milliseconds from loadAd to the creative finishing its load, set in handleAdLoad; with
     * adaptive rotation it is subtracted from the next rotation delay.
     */
    private long mRequestDuration = 0;

    //rotation status
    private boolean mIsRotating = false;
    /**
     * Time the current rotation timer was armed, used by onLoadedAd to reschedule when a
     * third-party ad changes the interval.
     */
    private long mRotationStartTime = 0;
    private int mRotationInterval = 0;
    /**
     * Renders counted against the line item's rotation cap in rotate; startRotation sets it to 1
     * when rotation first begins.
     */
    private int mRenderCount = 0;
    // counting the renders for a particular rotation enable
    private int mRenderCountSinceRotationEnabled = 0;

    protected String mRequestId = null;
    /**
     * Checked first by rotate, startRotation, onLoadedAd and onAdContainerVisible so callbacks
     * that fire after destroy do nothing; volatile so the flag written by destroy is visible to
     * other threads.
     */
    private volatile boolean mDestroyed = false;
    /**
     * Pending creative-load timeout, or null; cancelCreativeLoadTimeout removes it when the queued
     * adapter reports success or failure.
     */
    private Runnable mCreativeLoadTimeoutRunnable = null;


    public BaseBannerController(Activity activity, BannerControllerParameters parameters) {
        super(activity, parameters);

        mAdContainer = parameters.mAdContainer;

        AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", getActivityContext());
    }


    /**
     * Builds the adapter for a line item from the subclass's getAdCreativeType: image, MRAID
     * inline (with or without internal features) or a third-party handler. Returns null for any
     * other type, which loadNextCreative reports as ContentUnsupported before moving to the next
     * line item.
     */
    CreativeAdapter createCreativeAdapter(LineItem ad) {
        CreativeAdapter creativeAdapter = null;
        switch (getAdCreativeType(ad)) {
            case Image:
                creativeAdapter = new ImageCreativeAdapter(ad,
                        getPlacementType(),
                        this,
                        getReportService());
                break;
            case Rich:
                // Only line items with internal feature access get an adapter that receives
                // mFBDelegate, the configuration and the report service; the plain MRAID adapter
                // gets null for those two extra arguments.
                if (ad.hasInternalFeaturesAccess()) {
                    //Show MRAID ad with high-level features access
                    creativeAdapter = new MRAIDInternalCreativeAdapter(ad,
                            MRAIDWebView.PlacementType.Inline,
                            this,
                            mFBDelegate, getReportService(), getConfiguration(),
                            getOpacityForAd(ad));
                } else {
                    //Show MRAID Ad
                    creativeAdapter = new MRAIDCreativeAdapter(ad,
                            MRAIDWebView.PlacementType.Inline,
                            this,
                            getReportService(), null, null,
                            getOpacityForAd(ad));
                }

                break;
            case ThirdParty:
                creativeAdapter = thirdPartyCreativeHandler(ad, CreativeAdapterType.CreativeBannerAdapter);
                break;
            default:
                AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + ad.getAdCreativeType() + ", " + ad.getProviderId() + "]");
                break;
        }
        return creativeAdapter;
    }

    /**
     * Reports memory stats before a show and returns true when the show must be blocked, after
     * marking the attempt failed with MemoryThreshold and notifying the delegate; returns false
     * whenever the memory feature is off, though the stats are still reported.
     */
    private boolean memoryThreshold() {
        //Log memory information before show
        AdLog.m(LOG_TAG, "showing " + getAdSlotName(), getActivityContext());
        HashMap<String, Object> memoryInfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "SHOW " + getAdSlotName());
        getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.BeforeShow,
                ((Long) memoryInfo.get("USED_PSS")),
                ((Long) memoryInfo.get("AVAILABLE_PSS")),
                MeldelixAdsManager.getMemoryThreshold(),
                ((Long) memoryInfo.get("THRESHOLD_PSS")),
                ((Long) memoryInfo.get("TOTAL_DEVICE_MEM")),
                ((String) memoryInfo.get("MESSAGE")));

        // Checked again here because the method can be reached without presentAd's own flag check;
        // the stats report above runs either way.
        if (MeldelixAdsManager.memoryFeatureEnabled) {
            boolean isWithinMemoryThreshold = ((Boolean) memoryInfo.get("IS_WITHIN_MEMORY_THRESHOLD")).booleanValue();
            if (!isWithinMemoryThreshold) {
                this.handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold, ((String) memoryInfo.get("MESSAGE")), false);
                notifyDelegateFailedMemoryThreshold("SHOW");
                return true;
            }
        }

        return false;
    }


    /**
     * Adds the maximum ad width and height from setMaxAdSize to the base map; before setMaxAdSize
     * is called both are 0.
     */
    @Override
    protected Map<String, Object> createUserInfoMap(LineItem lineItem) {
        Map<String, Object> map = super.createUserInfoMap(lineItem);
        map.put("CreativeAdapterFactoryMaxAdWidth", mMaxAdWidth);
        map.put("CreativeAdapterFactoryMaxAdHeight", mMaxAdHeight);
        return map;
    }

    /**
     * Banners are not cached, so every impression and failure detail report passes 0 for the
     * cached-time value.
     */
    private static final long NO_BANNER_CACHING_PLACEHOLDER_CACHED_TIMER = 0;

    /**
     * Starts a new select-ads request. The fresh UUID makes any response still in flight for an
     * earlier request fail the id check in onSelectAdsComplete.
     */
    private void loadAd() {
        AdLog.m(LOG_TAG, "loading " + getAdSlotName() + " ", getActivityContext());
        mLoadState = Banner.LoadState.LOADING_AD;
        mRequestId = UUID.randomUUID().toString();
        mLoadStartTime = System.currentTimeMillis();
        mRequestStartTime = mLoadStartTime;
        // A load counts as a precache when the slot is not waiting to rotate, for example while
        // hidden or while a displayed ad is still in its interval.
        mIsPrecache = mDisplayState != Banner.DisplayState.READY_TO_ROTATE;

        // the ad size is only reported when a mediator is set
        final Long adSizeLong = MeldelixAdsManager.getInstance().getMediatorType() != null ? BannerAdSizes.convertAdSizeToLong(mMaxAdWidth, mMaxAdHeight) : null;
        getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId, mIsPrecache, adSizeLong);

        // Feeds the back-off in loadAdWithDelay; startRotation resets it when an ad is shown.
        mLoadCountWhileRotating++;

        // Requests at most the configured banner line-item count for this single slot; the result
        // comes back to onSelectAdsComplete on this object.
        getRemoteService().selectAds(
                Collections.singletonList(getAdSlotName()),
                mRequestId,
                getLocalTargetingParameters(),
                getConfiguration().getMaxBannerLineItems(),
                this);
    }


    /**
     * Counts the attempt, arms the timeout and stamps the start times before calling loadAd, so an
     * adapter that calls back during loadAd finds the timeout runnable already in place to cancel.
     */
    private void loadAdCreative() {
        mCreativesAttempted++;
        startCreativeLoadTimeout();
        mCreativeNewAndReusableLoadStartTime = System.currentTimeMillis();
        mCreativeLoadStartTime = mCreativeNewAndReusableLoadStartTime;
        mQueuedCreativeAdapter.loadAd(getActivityContext());
    }


    /**
     * Shows the ready ad, or reuses the current adapter when nothing is queued, then reports the
     * display and impression and re-arms rotation. It returns early while not READY_TO_ROTATE,
     * leaving the ad queued in AD_READY for the next rotate.
     */
    protected void presentAd() {
        if (mDisplayState != Banner.DisplayState.READY_TO_ROTATE) {
            // we cannot present the ad if this adContainer isn't ready to rotate
            return;
        }

        // Captured before anything else changes: a queued adapter means a new creative replaces
        // the old one; otherwise the current adapter is reused for the new line item.
        boolean newAd = mQueuedCreativeAdapter != null;
        boolean nonThirdPartyAd = false;
        if (MeldelixAdsManager.memoryFeatureEnabled && memoryThreshold()) {
            return;
        }

        // If creativeAdapter is ready to rotate to a new ad, let's do it
        if (mCreativeAdapter != null && !mCreativeAdapter.isSafeToRotate()) {
            // handleAdFailure moves the display state to ROTATION_FAILED and restarts the rotation
            // timer, so the swap is tried again on a later rotate while the load state stays
            // AD_READY.
            handleAdFailure(AdEvent.FailedAdCause.DisplayFailed, "creativeAdapter is not isSafeToRotate", false);
            return;
        }

        // State changes happen before reporting so the display report and the impression below
        // read the result now on screen.
        mDisplayState = Banner.DisplayState.DISPLAYED_AD;
        mLoadState = Banner.LoadState.IDLE;
        mAdResult = mQueuedAdResult;
        mQueuedAdResult = null;
        // Reports time since the attempt began, time since the creative finished loading, and the
        // attempt count minus one.
        getReportService().reportDisplayedAd(mAdResult.ad,
                System.currentTimeMillis() - mAttemptStartTime,
                System.currentTimeMillis() - mLoadCompleteTime,
                mAttemptCount - 1);

        // mRenderCount drives the rotation cap check in rotate; the second counter is reset when
        // the container is hidden.
        ++mRenderCount;
        // counting the renders for a particular rotation enable
        ++mRenderCountSinceRotationEnabled;

        // Replace the creative container view
        if (newAd) {
            // The new adapter is put into the container before the old one is destroyed;
            // destroyCreativeAdapter clears mCreativeAdapter, so it must run before the
            // reassignment or the new adapter would be destroyed.
            onBeforeShow(mQueuedCreativeAdapter, mAdContainer);
            mQueuedCreativeAdapter.showAd(mAdContainer);
            destroyCreativeAdapter();
            mCreativeAdapter = mQueuedCreativeAdapter;
            mQueuedCreativeAdapter = null;
        } else {
            // With no queued adapter the current one stays in place and gets the new line item;
            // the reuse time stamp lets onLoadedAd time a hidden impression.
            onBeforeReuse(mCreativeAdapter);
            mCreativeNewAndReusableLoadStartTime = System.currentTimeMillis();
            mCreativeAdapter.onReusedAd(mAdResult.ad);
        }

        // A new ad, or any reused ad that is not third-party, reports its impression here; a
        // reused third-party ad reports its impression later in onLoadedAd, once its adapter
        // signals that the new content loaded.
        nonThirdPartyAd = (mAdResult.ad.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty);
        if (newAd || nonThirdPartyAd) {
            reportImpression();
            if (nonThirdPartyAd) {
                onReceivedIlrd();
            }
            // notify client of impression
            notifyDelegateDisplayedAd();
        }

        AdLog.m(LOG_TAG, "displaying " + getAdSlotName() + " ", getActivityContext());

        // Arms the timer for the next rotation based on the ad now displayed.
        startRotation();

        // With side-loading, the next ad starts loading after a back-off delay instead of waiting
        // for the rotation timer.
        if (isBannerSideLoadEnabled()) {
            loadAdWithDelay();
        }


        if (MeldelixAdsManager.memoryFeatureEnabled) {
            //log memory stats
            HashMap<String, Object> memoryInfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "After precaching " + getAdSlotName());
            getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.AfterShow,
                    ((Long) memoryInfo.get("USED_PSS")),
                    ((Long) memoryInfo.get("AVAILABLE_PSS")),
                    MeldelixAdsManager.getMemoryThreshold(),
                    ((Long) memoryInfo.get("THRESHOLD_PSS")),
                    ((Long) memoryInfo.get("TOTAL_DEVICE_MEM")),
                    ((String) memoryInfo.get("MESSAGE")));
        }
    }

    /**
     * Placeholders reported when the adapter getter throws.
     */
    protected static final String NETWORK_TYPE_MISSING = "networkType_missing";
    private static final String AD_GROUP_ID_MISSING = "adGroupId_missing";
    private static final String NETWORK_REQUEST_ID_MISSING = "networkRequestID_missing";

    /**
     * Reports the impression for mCreativeAdapter and stores its details as the last banner
     * impression. It must run after presentAd swaps in the new adapter, since it reads
     * mCreativeAdapter and mAdResult.
     */
    protected void reportImpression() {
        String networkRequestId = NETWORK_REQUEST_ID_MISSING;
        try {
            networkRequestId = mCreativeAdapter.getNetworkRequestID();
        } catch(Exception e) {
        }
        String mediationNetworkType = NETWORK_TYPE_MISSING;
        try {
            mediationNetworkType = mCreativeAdapter.getNetworkType();
        } catch(Exception e) {
        }
        String adGroupId = AD_GROUP_ID_MISSING;
        try {
            adGroupId = mCreativeAdapter.getAdGroupId();
        } catch(Exception e) {
        }

        getReportService().reportImpression(mAdResult.ad,
                mediationNetworkType,
                NO_BANNER_CACHING_PLACEHOLDER_CACHED_TIMER);

        getReportService().reportImpressionDetails(mAdResult.ad.getImpressionId(),
                mCreativeAdapter.getRevenue(),
                networkRequestId,
                mediationNetworkType,
                adGroupId,
                NO_BANNER_CACHING_PLACEHOLDER_CACHED_TIMER);

        // vic is null when the adapter has no ad content.
        final String vic = mCreativeAdapter.getAdContent() != null ? mCreativeAdapter.getAdContent().getVic() : null;
        DefaultAdLocalStorage.setLastBannerAdImpressionDetails(getActivityContext(),
                new AdImpressionDetails(mAdResult.ad,
                        mediationNetworkType,
                        adGroupId,
                        vic));
    }

    /**
     * Reports the adapter's impression-level revenue data for the displayed ad and then clears it,
     * so the same data is not reported twice.
     */
    private void reportImpressionIlrd() {
        if (mAdResult == null || mAdResult.ad == null || mCreativeAdapter == null) {
            AdLog.w(LOG_TAG, "Failed to call reportImpressionIlrd due to line item or creativeAdapter is not available");
            return;
        }

        String adFormat = determineAdUnitFormat();
        getReportService().reportImpressionIlrd(mAdResult.ad.getImpressionId(),
                adFormat,
                mCreativeAdapter);
        // Clear out mCreativeAdapter revenueIlrdInfo once we used it
        if (mCreativeAdapter != null) {
            mCreativeAdapter.clearRevenueData();
        }
    }



    /**
     * Uses the line item's interval when positive, otherwise the subclass default; returns 0 with
     * no displayed ad. For example an interval of 0 on the ad with a default of 30 yields 30.
     */
    private int getRotationInterval() {
        if (mAdResult != null && mAdResult.ad != null) {
            int rotationInterval = mAdResult.ad.getRotationInterval();
            return rotationInterval > 0 ? rotationInterval : getDefaultRotationInterval();
        }
        return 0;
    }


    /**
     * Arms the next rotate() from the displayed ad's interval, schedules a retry at the default
     * interval after a failed load with no ad, or otherwise reports that rotation stopped. Every
     * posted timer replaces the previous one through stopRotation.
     */
    protected void startRotation() {
        // Runs even when destroyed, so the side-load back-off always restarts from one second
        // after a display.
        mLoadCountWhileRotating = 0;

        // Don't do anything when rotate is called and not rotating anymore
        if (mDestroyed) {
            return;
        }

        // Only the first start of a rotation sets the render count to 1; later calls keep counting
        // toward the cap.
        if (mIsRotating == false) {
            mIsRotating = true;
            mRenderCount = 1;
        }
        mRotationInterval = getRotationInterval();
        // if there is an active ad the specifies how long we should rotate it for...
        if (mAdResult != null && mAdResult.ad != null && mRotationInterval > 0) {
            // start the rotation interval timer
            stopRotation();
            mRotationStartTime = System.currentTimeMillis();
            mRotationDelayRunnable = new Runnable() {
                @Override
                public void run() {
                    rotate();
                }
            };
            // With a 30 s interval and adaptive rotation, a 1200 ms request gives 30000 - 1200 =
            // 28800 ms; a request of 31000 ms would make the delay negative and rotate runs at
            // once.
            long delay = mRotationInterval * 1000L;
            if (isAdaptiveRotateEnabled()) {
                delay -= mRequestDuration;
            }
            if (delay <= 0) {
                mRotationDelayRunnable.run();
            } else {
                getHandler().postDelayed(mRotationDelayRunnable, delay);
            }
        } else if (mLoadState == Banner.LoadState.FAILED_TO_LOAD_AD) {
            // we have no currently active ad, and our last attempt at loading an ad has failed, so we'll try again soon...
            stopRotation();
            // No ad is displayed and the last load failed, so a retry is scheduled after the
            // subclass default interval.
            mRotationDelayRunnable = new Runnable() {
                @Override
                public void run() {
                    rotate();
                }
            };
            getHandler().postDelayed(mRotationDelayRunnable, getDefaultRotationInterval() * 1000L);
        } else {
            // No timer is armed here, so rotation stays stopped until the container becomes
            // visible again or an expanded ad collapses.
            long viewSeenTime = 0;
            if (mLastVisibleTime != 0) {
                viewSeenTime = System.currentTimeMillis() - mLastVisibleTime;
            }

            getReportService().reportStoppedRotation(getAdSlotName(), mRequestId, mAdResult, RotationStoppedCause.RotationIntervalZero.getJsonValue(), mRenderCountSinceRotationEnabled, viewSeenTime);
        }
    }


    /**
     * Handles one rotation tick: stops at the rotation cap, records a new attempt when visible,
     * then presents a ready ad or starts a load. It also runs while hidden, where a ready ad stays
     * queued and a new load counts as a precache.
     */
    protected void rotate() {
        // Don't do anything when rotate is called and not rotating anymore
        if (mDestroyed) {
            return;
        }

        // A cap of 0 means unlimited. With a cap of 3 the first display sets the count to 1, the
        // next two displays raise it to 3, and the following tick stops rotating.
        if (mAdResult != null && mAdResult.ad.getRotationCap() != 0 && mRenderCount >= mAdResult.ad.getRotationCap()) {
            if (AdLog.isEnabled()) AdLog.d(LOG_TAG, "Not rotating anymore, reached rotation cap of " + mRenderCount);

            long viewSeenTime = 0;
            if (mLastVisibleTime != 0) {
                viewSeenTime = System.currentTimeMillis() - mLastVisibleTime;
            }

            getReportService().reportStoppedRotation(getAdSlotName(), mRequestId, mAdResult, RotationStoppedCause.RotationCap.getJsonValue(), mRenderCountSinceRotationEnabled, viewSeenTime);
            stopRotation();
            return;
        }

        // Setting READY_TO_ROTATE here is what lets presentAd below show the ad and lets a later
        // load failure be reported as a display failure.
        if (mDisplayState != Banner.DisplayState.HIDDEN) {
            mDisplayState = Banner.DisplayState.READY_TO_ROTATE;

            // get the current time to record how long we wait for the ad to load below before failing
            long loadTime = 0l;
            // Load time is measured only for a request already under way, so an idle slot reports
            // 0.
            if (mLoadState != Banner.LoadState.IDLE) {
                loadTime = System.currentTimeMillis() - mLoadStartTime;
            }

            // A rotate that lands while a request is still loading does not count as a new
            // attempt.
            if (mLoadState != Banner.LoadState.LOADING_AD) {
                mAttemptCount++;
                mAttemptStartTime = System.currentTimeMillis();
                String mediationNetworkType = "";
                String adGroupId = "";
                if (mCreativeAdapter != null) {
                    mediationNetworkType = mCreativeAdapter.getNetworkType();
                    adGroupId = mCreativeAdapter.getAdGroupId();
                }
                getReportService().reportAttemptAd(getAdSlotName(), getAdSlotType(), mLoadState.getJsonValue(), loadTime, mAttemptCount - 1, null, mediationNetworkType, adGroupId);
            }
        }

        // With side-loading, loads are scheduled by loadAdWithDelay, so rotate only starts one
        // from IDLE; otherwise it loads unless a request is already in flight, including after a
        // failed load.
        if (mLoadState == Banner.LoadState.AD_READY) {
            presentAd();
        } else if (isBannerSideLoadEnabled())  {
            if (mLoadState == Banner.LoadState.IDLE) {
                loadAd();
            } else {
                // do nothing
            }
        } else if (mLoadState != Banner.LoadState.LOADING_AD) {
            loadAd();
        }
    }


    /**
     * Returns true only when a pending rotation runnable was removed; onAdContainerHidden uses
     * this to decide whether to report a stopped rotation.
     */
    protected boolean stopRotation() {
        if (mRotationDelayRunnable != null) {
            getHandler().removeCallbacks(mRotationDelayRunnable);
            mRotationDelayRunnable = null;
            return true;
        }
        return false;
    }


    /**
     * Marks the queued ad ready, reports the load and tries to present it. Calls that arrive when
     * no load is in progress, for example after destroy or a hide reset the state to IDLE, are
     * dropped.
     */
    void handleAdLoad(boolean isReuse) {
        // Ignore callback if cancelled
        if (mLoadState != Banner.LoadState.LOADING_AD) {
            return;
        }
        mLoadState = Banner.LoadState.AD_READY;
        final long curTime = System.currentTimeMillis();
        // Measured from loadAd, so it covers the select-ads round trip and every creative
        // attempted, and feeds the adaptive rotation delay.
        mRequestDuration = curTime - mLoadStartTime;

        getReportService().reportLoadedAd(mQueuedAdResult.ad,
                mIsPrecache,
                isReuse,
                mRequestDuration,
                curTime - mCreativeLoadStartTime,
                mCreativesAttempted,
                mDisplayState.getEventState(),
                AdEvent.RestartState.Never);

        getReportService().reportLoadedAdDetails(mQueuedAdResult.ad,
                mRequestId,
                mQueuedCreativeAdapter.getNetworkRequestID(),
                mQueuedCreativeAdapter.getNetworkType(),
                mQueuedCreativeAdapter.getAdGroupId(),
                mQueuedCreativeAdapter.getRevenue(),
                mQueuedCreativeAdapter.getBannerAdSize());

        notifyDelegateLoadedAd();

        // presentAd only shows the ad when the slot is READY_TO_ROTATE; otherwise it stays
        // AD_READY until the next rotate.
        presentAd();
    }


    /**
     * Records a failed load and, when the slot was waiting to show it, turns it into a display
     * failure. Unfulfilled and AdAbandoned keep their own display causes; every other cause maps
     * to LoadFailed.
     */
    void handleAdLoadFailure(AdEvent.FailedLoadAdCause failedLoadAdCause, String errorMessage) {
        // memory threshold failures are reported and surfaced as an ad failure right away
       if (failedLoadAdCause == AdEvent.FailedLoadAdCause.MemoryThreshold) {
           getReportService().reportFailedLoadAd(getAdSlotName(), mQueuedAdResult, getAdSlotType(), mIsPrecache, System.currentTimeMillis() - mLoadStartTime,
                    failedLoadAdCause, errorMessage, mCreativesAttempted, mDisplayState.getEventState(), AdEvent.RestartState.Never, mLastProviderError);
           // A memory failure also reaches the checks below, so with the slot in LOADING_AD it is
           // reported as a failed load a second time.
           this.handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold, errorMessage, false);
       }

        // Ignore callback if cancelled
        if (mLoadState == Banner.LoadState.LOADING_AD) {
            mLoadState = Banner.LoadState.FAILED_TO_LOAD_AD;
            getReportService().reportFailedLoadAd(getAdSlotName(), mQueuedAdResult, getAdSlotType(), mIsPrecache, System.currentTimeMillis() - mLoadStartTime,
                    failedLoadAdCause, errorMessage, mCreativesAttempted, mDisplayState.getEventState(), AdEvent.RestartState.Never, mLastProviderError);
        }
        // Only a visible slot waiting for this load turns the failure into a display failure; a
        // precache failure while displaying or hidden only changes the load state.
        if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            AdEvent.FailedAdCause reportAdCause = AdEvent.FailedAdCause.LoadFailed;
            if (failedLoadAdCause == AdEvent.FailedLoadAdCause.Unfulfilled) {
                reportAdCause = AdEvent.FailedAdCause.Unfulfilled;
            } else if ( failedLoadAdCause == AdEvent.FailedLoadAdCause.AdAbandoned ) {
                reportAdCause = AdEvent.FailedAdCause.AdAbandoned;
            }
            handleAdFailure(reportAdCause, errorMessage, false);
        }

        // With side-loading, a failed load is retried after the back-off delay rather than at the
        // rotation interval.
        if ( MeldelixAdsManager.isBannerSideLoadEnabled() && mLoadState == Banner.LoadState.FAILED_TO_LOAD_AD ) {
            loadAdWithDelay();
        }
    }


    /**
     * Reports a failed display attempt and, unless told to stop, restarts rotation so another
     * attempt follows. A memory failure notifies the delegate even outside READY_TO_ROTATE.
     */
    void handleAdFailure(AdEvent.FailedAdCause failedAdCause, String errorMessage, boolean stopRotation) {
        if (failedAdCause == AdEvent.FailedAdCause.MemoryThreshold) {
            notifyDelegateFailedAd();
        }
        // Ignore callback if cancelled
        if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            // Moving to ROTATION_FAILED makes later failures in the same attempt skip this block.
            mDisplayState = Banner.DisplayState.ROTATION_FAILED;
            String networkRequestId = "";
            String mediationNetworkType = "";
            String adGroupId = "";
            Double revenue = null;
            if (mCreativeAdapter != null) {
                networkRequestId = mCreativeAdapter.getNetworkRequestID();
                mediationNetworkType = mCreativeAdapter.getNetworkType();
                adGroupId = mCreativeAdapter.getAdGroupId();
                revenue = mCreativeAdapter.getRevenue();                
            }
            String surfaceName = "";
            String impressionId = "";
            if (mAdResult != null && mAdResult.ad != null) {
                impressionId = mAdResult.ad.getImpressionId();
            }

            // The failure report uses the queued result and time since the attempt began; the
            // detail report describes the adapter and impression still on screen.
            getReportService().reportFailedAd(getAdSlotName(), mQueuedAdResult, getAdSlotType(), surfaceName, System.currentTimeMillis() - mAttemptStartTime, mAttemptCount - 1, failedAdCause, errorMessage, 0L);
            getReportService().reportFailedAdDetails(impressionId, revenue, networkRequestId, mediationNetworkType, adGroupId, NO_BANNER_CACHING_PLACEHOLDER_CACHED_TIMER);
            // don't start rotation again if rotation is to be stopped / not required
            if (stopRotation == false) {
                startRotation();
            }

            // Unfulfilled failures also send an unfulfilled report keyed by the id from
            // getImpressionId and notify the delegate.
            String requestId = getImpressionId(mQueuedAdResult, mRequestId);
            if (failedAdCause == AdEvent.FailedAdCause.Unfulfilled) {
                getReportService().reportUnfulfilled(getAdSlotName(), requestId,
                        getUnfulfilledMask(mQueuedAdResult), mLastProviderError);
                notifyDelegateFailedAd();
            }
            return;
        }
    }


    /**
     * Tears the slot down: reports a loaded ad that was never shown as discarded, cancels all
     * timers, destroys both adapters and clears request and result state.
     */
    @Override
    public void destroy() {
        if (mLoadState == Banner.LoadState.AD_READY && mQueuedAdResult != null) {
            getReportService().reportDiscardedAd(mQueuedAdResult.ad, System.currentTimeMillis() - mLoadCompleteTime, AdEvent.DiscardCause.Destroyed);
        }
        // Set first so any runnable that still fires, or adapter callback that arrives, returns
        // without acting.
        mDestroyed = true;
        mLoadState = Banner.LoadState.IDLE;
        mDisplayState = Banner.DisplayState.HIDDEN;
        cancelCreativeLoadTimeout();
        stopRotation();
        if (isBannerSideLoadEnabled()) {
            mLoadCountWhileRotating = 0;
            cancelLoadAdWithDelay();
        }
        if (mQueuedCreativeAdapter != null) {
            onBeforeDestroy(mQueuedCreativeAdapter);
            mQueuedCreativeAdapter.destroyAd();
            mQueuedCreativeAdapter = null;
        }
        destroyCreativeAdapter();
        mAdResult = null;
        mFBDelegate = null;
        mQueuedAdResult = null;
        mRequestId = null;
        mLoadCompleteTime = 0;
    }


    /**
     * Gives the subclass onBeforeDestroy before the current adapter is destroyed, then clears the
     * field; presentAd depends on this clearing before it installs the new adapter.
     */
    protected void destroyCreativeAdapter() {
        if (mCreativeAdapter != null) {
            onBeforeDestroy(mCreativeAdapter);
            mCreativeAdapter.destroyAd();
            mCreativeAdapter = null;
        }
    }


    @Override
    public void onCreativeAdapterRequestClose(CreativeAdapter creativeAdapter) {
        // NA for banners
    }


    /**
     * The stored delegate reaches only adapters built afterwards on the internal-features path of
     * createCreativeAdapter; destroy clears it.
     */
    @Override
    public void setFacebookDelegate(FacebookDelegate delegate) {
        mFBDelegate = delegate;
    }


    /**
     * Forwards the click to the displayed adapter; nothing happens when no ad is displayed.
     */
    @Override
    public void doExplicitClick() {
        if (mCreativeAdapter != null) {
            mCreativeAdapter.doExplicitClick();
        }
    }


    @Override
    public void disableWebViewInteraction() {
        // NA for banners
    }



    /**
     * Handles a load from either adapter. The current third-party adapter reports new content as
     * an impression when visible, or as a hidden impression otherwise; the queued adapter
     * completes the pending load; any other adapter is ignored.
     */
    @Override
    public void onLoadedAd(CreativeAdapter creativeAdapter) {
        if (mDestroyed) {
            return;
        }
        // Recorded for the tracing call below, which fires when an adapter loads while no result
        // is queued.
        boolean queuedAdapter = (mQueuedCreativeAdapter == creativeAdapter);

        if (mQueuedAdResult == null && creativeAdapter != null) {
            MeldelixAdsManager.makeTrackCall("ZADE_tracing", "bannerControllerFailure", "mQueuedAdResult=null", creativeAdapter.getNetworkType(), null, mDisplayState.getEventState().toString(), Boolean.toString(queuedAdapter), getAdSlotName());
        }
        // A displayed third-party adapter that loads again has refreshed its content on its own,
        // so its impression is reported here instead of in presentAd.
        if (mCreativeAdapter == creativeAdapter && mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty && mDisplayState != Banner.DisplayState.HIDDEN){
            String mediationNetworkType = NETWORK_TYPE_MISSING;
            try {
                mediationNetworkType = mCreativeAdapter.getNetworkType();
            } catch(Exception e) {
            }

            getReportService().reportImpression(mAdResult.ad,
                    mediationNetworkType,
                    NO_BANNER_CACHING_PLACEHOLDER_CACHED_TIMER);
            notifyDelegateDisplayedAd();

            // When the line item's interval differs from the one the timer was armed with, the
            // pending rotation is rescheduled to the new interval measured from the original
            // start.
            int currentInterval = getRotationInterval();
            if (mIsRotating && currentInterval != mRotationInterval){
                //in case the current interval is different from the one recorded in mRotationInterval, means that
                // we are coming from a previous rotation interval configured and therefore we need to wait the new interval provided on the AdResult
                mRotationInterval = currentInterval;
                long timePassedSinceRotation = System.currentTimeMillis() - mRotationStartTime;
                getHandler().removeCallbacks(mRotationDelayRunnable);

                // With a new interval of 10 s: if 12 s have passed the rotation is posted at once;
                // if 4 s have passed it is posted for the remaining 6000 ms.
                if ( timePassedSinceRotation >= (currentInterval*1000L)){
                    //Time since last rotation is greater than the new rotationInterval provided
                    //we need to rotate now
                    getHandler().post(mRotationDelayRunnable);
                } else {
                    //The rotation interval time has not been reached,
                    //we will rotate the remaining time to reach that interval set form the server
                    long remainRotationTime = (mRotationInterval*1000L) -  timePassedSinceRotation;
                    getHandler().postDelayed(mRotationDelayRunnable, remainRotationTime);
                }
            }
            return;
        }
        else if(mCreativeAdapter == creativeAdapter && mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty && mDisplayState == Banner.DisplayState.HIDDEN){
            // While hidden, only a hidden impression with time since the last load start is
            // reported; the method then continues to the queued-adapter check.
            getReportService().reportHiddenImpression(mAdResult.ad,
                    System.currentTimeMillis() - mCreativeNewAndReusableLoadStartTime,
                    mLoadState.getJsonValue());
        }
        // Unknown adapter, ignore it
        if (mQueuedCreativeAdapter != creativeAdapter) {
            return;
        }

        // Cancelling before handleAdLoad keeps the timeout from calling loadNextCreative on a
        // creative that already loaded.
        cancelCreativeLoadTimeout();
        mLoadCompleteTime = System.currentTimeMillis();

        handleAdLoad(false);
    }


    /**
     * A failure from the displayed third-party adapter is reported as unfulfilled with no
     * fallback; a failure from the queued adapter reports the line item failure and moves on to
     * the next line item.
     */
    @Override
    public void onFailedToLoadAd(CreativeAdapter creativeAdapter, String errorMessage) {
        if (mCreativeAdapter == creativeAdapter && mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty && mDisplayState != Banner.DisplayState.HIDDEN){
            AdEvent.UnfulfilledBitmask unfulfilledBitmask = new AdEvent.UnfulfilledBitmask();
            unfulfilledBitmask.addCauseCode(AdEvent.UnfulfilledBitmask.PROVIDER_FAILED_C29);

            getReportService().reportUnfulfilled(getAdSlotName(), getImpressionId(mAdResult, mRequestId),
                    unfulfilledBitmask.getBitmask(),
                    errorMessage);
            notifyDelegateFailedAd();
            return;
        }
        // Unknown adapter, ignore it
        if (mQueuedCreativeAdapter != creativeAdapter) {
            return;
        }

        // If there are no more creatives to fall back to, handleAdLoadFailure will be called
        cancelCreativeLoadTimeout();

        // Third-party failures record a provider error that later failure reports carry; other
        // failures switch the final cause to LoadLineItemFailed.
        if(mQueuedAdResult != null && mQueuedAdResult.ad != null && mQueuedAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
            mProviderFailed = true;
            getReportService().reportFailedLoadLineItem(mQueuedAdResult.ad,
                    System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.ProviderFailed,
                    errorMessage);
            mLastProviderError = errorMessage;
        }else {
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
            getReportService().reportFailedLoadLineItem(getAdSlotName(), mRequestId, null,
                    System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.LoadContentFailed,
                    errorMessage);
        }

        // Try the next creative
        loadNextCreative();
    }


    /**
     * Banners take their ad volume from the subclass's expanded-banner volume.
     */
    @Override
    public float getVolumeForAd() {
        return getVolumeForExpandedBannerAd();
    }

    /**
     * Banners can always be closed.
     */
    @Override
    public boolean isCloseAllowed() {
        return true;
    }

    @Override
    public void setCloseAllowed() {
        // NA for banners
    }

    @Override
    public void restartCloseDelay() {
        // NA for banners
    }

    @Override
    public void pauseCloseDelayTimer() {
        // NA for banners
    }

    @Override
    public void resumeCloseDelayTimer() {
        // NA for banners
    }

    @Override
    public void onViewHidden() {
        // NA for banners
    }

    @Override
    public void onViewShown() {
        // NA for banners
    }

    @Override
    public void onIncentivizedAdCredit() {
        // NA for banners
    }

    @Override
    public void handleSerialW2EProceed() {
        // NA for banners
    }

    @Override
    public void onDisplayedDirectAd(CreativeAdapter creativeAdapter) {
        // NA for banners
    }

    @Override
    public void onFailedToDisplayDirectAd(CreativeAdapter creativeAdapter) {
        // NA for banners
    }

    @Override
    public void onDirectAdClosed(CreativeAdapter creativeAdapter) {
        // NA for banners
    }

    @Override
    public void onReceivedIlrd() {
        // send the ILRD to the client's impression tracker first, then report it
        sendIlrdToClient();
        // Runs after sendIlrdToClient because this call clears the adapter's revenue data.
        reportImpressionIlrd();
    }

    /**
     * Sends the displayed adapter's revenue and impression details to the impression tracker
     * singleton; does nothing without a displayed result and adapter.
     */
    private void sendIlrdToClient() {
        if (mAdResult == null || mCreativeAdapter == null) {
            return;
        }
        final String vic = mCreativeAdapter.getAdContent() != null ? mCreativeAdapter.getAdContent().getVic() : null;
        final MeldelixAdsImpressionTracker tracker = MeldelixAdsImpressionTracker.getInstance();
        final Double revenue = mCreativeAdapter.getRevenue();
        final AdImpressionDetails adImpressionDetails = new AdImpressionDetails(mAdResult.ad, mCreativeAdapter.getNetworkName(), mCreativeAdapter.getAdGroupId(), vic);
        tracker.send(revenue, adImpressionDetails);
    }

    /**
     * Enables rotation when the container becomes visible: any pending timer is cleared, the state
     * is set to READY_TO_ROTATE and rotate runs at once.
     */
    @Override
    public void onAdContainerVisible(AdContainer adContainer) {
        if (mDestroyed) {
            return;
        }

        mLastVisibleTime = System.currentTimeMillis();
        stopRotation();
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onAdVisible();
        }

        // Must precede rotate so that rotate records an attempt and presentAd is allowed to show a
        // ready ad.
        mDisplayState = Banner.DisplayState.READY_TO_ROTATE;
        rotate();

        long timeSinceLastViewHidden = 0;
        if (mLastHiddenTime != 0) {
            timeSinceLastViewHidden = mLastVisibleTime - mLastHiddenTime;
        }
        // The visible count is pre-incremented, so the first visibility reports 1; the time since
        // the last hide is 0 if the container was never hidden.
        getReportService().reportEnableRotation(getAdSlotName(), ++mVisibleCount, timeSinceLastViewHidden);
    }



    /**
     * Disables rotation when the container hides: a pending attempt is abandoned without
     * restarting rotation, the timer is cancelled and reported, and, if hidden loading is
     * disabled, queued work is dropped.
     */
    @Override
    public void onAdContainerHidden(AdContainer adContainer) {
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onAdHidden();
        }

        // Stamped before the abandon check so the visible duration below spans the last visible to
        // this hide.
        mLastHiddenTime = System.currentTimeMillis();
        // Passing true keeps handleAdFailure from re-arming rotation on a slot that is going
        // hidden.
        if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            this.handleAdFailure(AdEvent.FailedAdCause.AdAbandoned, "adContainer hidden while loading the next ad", true);
        }

        boolean rotating = stopRotation();

        long timeSinceLastViewVisible = 0;
        if (mLastVisibleTime != 0) {
            timeSinceLastViewVisible = mLastHiddenTime - mLastVisibleTime;
        }

        // If stopRotation() call returned true and an active ad runnable was removed
        if (rotating) {
            getReportService().reportStoppedRotation(getAdSlotName(), mRequestId, mAdResult, RotationStoppedCause.Disabled.getJsonValue(), mRenderCountSinceRotationEnabled, timeSinceLastViewVisible);
        }

        // Skipped when already hidden so repeated hide callbacks do not report disabling twice.
        if (mDisplayState != Banner.DisplayState.HIDDEN) {
            getReportService().reportDisableRotation(getAdSlotName(), mRequestId, mAdResult, mRenderCountSinceRotationEnabled, timeSinceLastViewVisible);
        }

        // counting the renders for a particular rotation enable
        mRenderCountSinceRotationEnabled = 0;

        mDisplayState = Banner.DisplayState.HIDDEN;

        // Clearing the request id makes any select-ads response still in flight fail the id check,
        // and IDLE makes a late adapter load fail the check in handleAdLoad.
        if (!isBannerHiddenLoadEnabled()) {
            if (mQueuedCreativeAdapter != null) {
                onBeforeDestroy(mQueuedCreativeAdapter);
                mQueuedCreativeAdapter.destroyAd();
                mQueuedCreativeAdapter = null;
            }
            mQueuedAdResult = null;
            mLoadState = Banner.LoadState.IDLE;
            mRequestId = null;
        }
        if (isBannerSideLoadEnabled()) {
            mLoadCountWhileRotating = 0;
            cancelLoadAdWithDelay();
        }
    }


    /**
     * Arms a timeout for the queued adapter's load; a negative line-item timeout falls back to the
     * configured one, 0 disables it, and it is not armed when the selected item is the same object
     * as lastAd. A timeout of 5 fires after 5000 ms.
     */
    void startCreativeLoadTimeout() {
        int timeout = mQueuedAdResult.ad.getProviderTimeout();
        if (timeout < 0) {
            timeout = getConfiguration().getProviderTimeout();
        }
        if (timeout > 0 && mQueuedAdResult.ad != mQueuedAdResult.lastAd) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Starting Creative load time out.");
            }
            // The adapter is captured so a timeout that fires after a newer adapter was queued can
            // be recognised and ignored.
            final CreativeAdapter queueAdapter = mQueuedCreativeAdapter;
            mCreativeLoadTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    onCreativeLoadTimeout(queueAdapter);
                }
            };
            getHandler().postDelayed(mCreativeLoadTimeoutRunnable, timeout * 1000L);
        } else {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Not Starting Creative load time out");
            }
        }
    }


    /**
     * Treats a slow creative as a failed line item and tries the next one; loadNextCreative
     * destroys the timed-out adapter only if it finds a replacement.
     */
    private void onCreativeLoadTimeout(final CreativeAdapter creativeAdapter) {
        // Called on timeout for the creative load.
        if (creativeAdapter != mQueuedCreativeAdapter) {
            // If we hit timeout but it is not equal to the most recent queued one, simply ignore it.
            return;
        }
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Creative load timed out.");
        }
        getReportService().reportFailedLoadLineItem(mQueuedAdResult.ad,
                System.currentTimeMillis() - mLoadStartTime,
                AdEvent.FailedLoadLineItemCause.LoadContentTimeout,
                "onCreativeLoadTimeout");
        loadNextCreative();
    }



    /**
     * Called whenever the queued adapter reports back and on destroy; safe to call with no timeout
     * pending.
     */
    void cancelCreativeLoadTimeout() {
        if (mCreativeLoadTimeoutRunnable != null) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Cancelling Creative load time out.");
            }
            getHandler().removeCallbacks(mCreativeLoadTimeoutRunnable);
            mCreativeLoadTimeoutRunnable = null;
        }
    }

    /**
     * Receives the select-ads response, drops it if it is not for the latest request, resets
     * per-request counters and starts the creative walk on the first result.
     */
    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> adSlotResults) {
        MeldelixAdsManager.makeTrackCall("ZADE_tracing", "banner_selectAdsDidComplete", getAdSlotName(), null, null, null, Integer.toString(adSlotResults.size()), Long.toString(System.currentTimeMillis() - mRequestStartTime));

        // mRequestId is null after destroy or a hide with hidden loading disabled, and differs
        // after a newer loadAd, so stale responses stop here.
        if (mRequestId == null || !mRequestId.equals(requestId)) {
            return;
        }

        mQueuedAdResult = null;
        mCreativesAttempted = 0;
        mProviderFailed = false;
        mLastProviderError = null;
        mClientTargetingFailed = false;
        if (adSlotResults.size() > 0) {
            mQueuedAdResult = adSlotResults.get(0); // get the first one...
        }

        // handle adslotresult is null
        if (mQueuedAdResult == null) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "No select ads result.");
            return;
        }

        // A non-empty server unfulfilled bitmask means no ad was filled, so no line item is tried.
        if (!TextUtils.isEmpty(mQueuedAdResult.serverUnfulfilledBitmask)) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled, mQueuedAdResult.errorMessage);
            return;
        }

        // set the load fail cause for no ads when the loadNextCreative() has no more ads to fallback to
        mFailedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;

        // The walk ends in loadAdCreative or, with nothing usable, in handleAdLoadFailure with
        // mFailedLoadAdCause.
        loadNextCreative();
    }


    /**
     * Picks the first line item not yet attempted that passes model validation, adapter creation
     * and adapter validation, queues its adapter and starts loading it. Called again after each
     * creative failure or timeout, so every line item is tried at most once per result.
     */
    private void loadNextCreative() {
        AdValidation adValidation;
        CreativeAdapter creativeAdapter;
        boolean hasAd = false;

        if (mQueuedAdResult == null) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mQueuedAdResult was null");
            return;
        }

        if (mQueuedAdResult.ads == null || mQueuedAdResult.ads.size() == 0) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, mQueuedAdResult.errorMessage);
            return;
        }

        // Walk through the list of LineItems til you find a valid one.
        for (LineItem ad : mQueuedAdResult.ads) {
            // We only want to wrap around once in the list
            if (ad.hasAttemptedLoad()) {
                continue;
            } else {
                // The attempted mark lives on the line item, which keeps earlier items from being
                // retried when this method is re-entered.
                ad.onAttemptedLoad();
            }

            getReportService().reportLoadLineItem(ad,
                    System.currentTimeMillis() - mLoadStartTime,
                    mCreativesAttempted);
            mCreativesAttempted++;
            adValidation = validateAdModel(ad);
            if (!adValidation.isValid()) {
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(ad,
                        System.currentTimeMillis() - mLoadStartTime,
                        AdEvent.FailedLoadLineItemCause.InvalidLineItem,
                        adValidation.errorMessage);
                continue;
            }

            // A null adapter means the creative type has no adapter here.
            creativeAdapter = createCreativeAdapter(ad);
            if (creativeAdapter == null) {
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(ad,
                        System.currentTimeMillis() - mLoadStartTime,
                        AdEvent.FailedLoadLineItemCause.ContentUnsupported,
                        "could not create adapter");
                continue;
            }

            // An adapter that fails its own validation is destroyed immediately since it never
            // becomes the queued adapter.
            adValidation = creativeAdapter.validateAd();
            if (!adValidation.isValid()) {
                if (creativeAdapter != null) {
                    creativeAdapter.destroyAd();
                }

                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(ad,
                        System.currentTimeMillis() - mLoadStartTime,
                        AdEvent.FailedLoadLineItemCause.InvalidContent,
                        adValidation.errorMessage);
                continue;
            }

            // The previous queued adapter, such as one that failed or timed out, is destroyed
            // before being replaced.
            hasAd = true;
            if (mQueuedCreativeAdapter != null) {
                onBeforeDestroy(mQueuedCreativeAdapter);
                mQueuedCreativeAdapter.destroyAd();
                mQueuedCreativeAdapter = null;
            }
            mQueuedCreativeAdapter = creativeAdapter;
            // The result's ad field now points at the chosen line item, which handleAdLoad,
            // presentAd and the timeout read.
            mQueuedAdResult.ad = ad;

            onCreatedCreativeAdapter(mQueuedCreativeAdapter);
            break;
        }

        MeldelixAdsManager.makeTrackCall("ZADE_tracing", "banner_loadNextCreative", getAdSlotName(), hasAd ? "foundAd" : "failed", null, null, null, Integer.toString(mCreativesAttempted));

        if (hasAd) {
            loadAdCreative();
        } else {
            handleAdLoadFailure(mFailedLoadAdCause, "No more creatives to fallback to");
        }
    }

    /**
     * Schedules a load after an exponential back-off: with exponent 2.0, 0 loads since the last
     * display waits 1000 ms, 1 waits 2000 ms, 2 waits 4000 ms. The runnable skips the load if one
     * is already running.
     */
    private void loadAdWithDelay() {
        mLoadAdDelayRunnable = new Runnable() {
            @Override
            public void run() {
                if (mLoadState != Banner.LoadState.LOADING_AD) {
                    loadAd();
                }
            }
        };
        long loadDelay = (long) (Math.pow(getLoadRetryBackOffExponent(), mLoadCountWhileRotating) * 1000);
        AdLog.i(LOG_TAG, "Load Delay: " + loadDelay);
        this.getHandler().postDelayed(mLoadAdDelayRunnable, loadDelay);
    }

    /**
     * Removes a pending delayed load; used on destroy and hide.
     */
    private void cancelLoadAdWithDelay() {
        if (mLoadAdDelayRunnable != null) {
            this.getHandler().removeCallbacks(mLoadAdDelayRunnable);
            mLoadAdDelayRunnable = null;
        }
    }

    /**
     * Priority is the displayed ad result's positive exponent, then the configuration's positive
     * exponent, then the 2.0 default.
     */
    private float getLoadRetryBackOffExponent() {
        if (mAdResult != null && mAdResult.loadRetryBackoffExponent > 0) {
            return mAdResult.loadRetryBackoffExponent;
        }
        float loadRetryBackOffExponent = getConfiguration().getLoadRetryBackoffExponent();
        return loadRetryBackOffExponent > 0 ? loadRetryBackOffExponent : mDefaultLoadRetryBackOffExponent;
    }


    /**
     * Subclass hooks: the creative type decides which adapter createCreativeAdapter builds, and
     * the notify methods report to the slot's client delegate.
     */
    protected abstract LineItem.AdCreativeType getAdCreativeType(LineItem ad);
    protected abstract ImageCreativeAdapter.PlacementType getPlacementType();
    protected abstract int getDefaultRotationInterval();
    //Returns the ad unit format
    protected abstract String determineAdUnitFormat();
    protected abstract void notifyDelegateDisplayedAd();
    protected abstract void notifyDelegateFailedMemoryThreshold(String cause);
    protected abstract void notifyDelegateLoadedAd();
    protected abstract void notifyDelegateFailedAd();
    protected abstract void notifyDelegateClickedAd();
    protected abstract float getOpacityForAd(LineItem ad);
    protected abstract float getVolumeForExpandedBannerAd();

    @Override
    public void onClickedAd(CreativeAdapter creativeAdapter) {
        notifyDelegateClickedAd();
    }

    /**
     * A resized (expanded) ad stops rotation so it is not replaced while enlarged; onAdCollapsed
     * re-arms it.
     */
    @Override
    public void onAdResized() {
        stopRotation();
    }

    @Override
    public void onAdCollapsed() {
        startRotation();
    }

    /**
     * Should be set before loading; the values go into the user info map and the load report.
     */
    public void setMaxAdSize(int width, int height) {
        mMaxAdWidth = width;
        mMaxAdHeight = height;
    }

    /**
     * These flags are read through the ads manager on each call, so changes take effect on the
     * next decision.
     */
    protected boolean isAdaptiveRotateEnabled() {
        return MeldelixAdsManager.isAdaptiveRotateEnabled();
    }

    protected boolean isBannerHiddenLoadEnabled() {
        return MeldelixAdsManager.isBannerHiddenLoadEnabled();
    }


    protected boolean isBannerSideLoadEnabled() {
        return MeldelixAdsManager.isBannerSideLoadEnabled();
    }

    /**
     * Causes sent in stopped-rotation reports, each with its JSON string.
     */
    enum RotationStoppedCause {
        RotationIntervalZero("ROTATION_INTERVAL_ZERO"),
        RotationCap("ROTATION_CAP"),
        Disabled("DISABLED");

        private final String mJsonValue;

        RotationStoppedCause(String jsonValue) {
            mJsonValue = jsonValue;
        }

        public String getJsonValue() {
            return mJsonValue;
        }
    }

    interface Banner {

        /**
         * Each load state carries the string sent in attempt and hidden impression reports.
         */
        enum LoadState {
            IDLE("idle"),
            LOADING_AD("loading"),
            FAILED_TO_LOAD_AD("failed"),
            AD_READY("ready");

            private final String mJsonValue;

            LoadState(String jsonValue) {
                mJsonValue = jsonValue;
            }

            public String getJsonValue() {
                return mJsonValue;
            }
        }

        enum DisplayState {
            READY_TO_ROTATE,
            ROTATION_FAILED,
            DISPLAYED_AD,
            HIDDEN;

            /**
             * Maps display states to report states: READY_TO_ROTATE becomes Waiting, DISPLAYED_AD
             * becomes Displayed, and ROTATION_FAILED and HIDDEN both become Idle.
             */
            public AdEvent.DisplayState getEventState() {
                if (this == READY_TO_ROTATE) {
                    return AdEvent.DisplayState.Waiting;
                } else if (this == DISPLAYED_AD) {
                    return AdEvent.DisplayState.Displayed;
                } else {
                    return AdEvent.DisplayState.Idle;
                }
            }
        }
    }

}
