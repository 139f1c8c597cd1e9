/*
 * Runs one full-screen ad slot through two linked state machines, a load state and a display
 * state, and reports each step to the report service while subclasses supply delegate
 * notifications and timeouts. A show call either fails fast (memory threshold, or precached-only
 * with nothing usable) or requests a load and opens a container, with a progress dialog covering
 * the wait until onLoadedAd arrives. The creative adapter and the container call back through the
 * delegate methods, and each one first checks identity so callbacks from an old adapter or
 * container are ignored. Load failures pass through handleAdLoadFailure into handleAdFailure,
 * display failures enter handleAdFailure directly, and both end in adCompleted, which closes any
 * container and may call reset to return both states to IDLE.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.AdVolumeSettings;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.HashMap;
import java.util.UUID;

/**
 * Implements both the container-side and adapter-side callbacks, so one instance sees the whole
 * cycle from load request to dismissal.
 */
abstract class BaseInterstitialController extends BaseAdSlotController
    implements InterstitialAdContainerDelegate, CreativeAdapterDelegate {

  private static final String LOG_TAG = BaseInterstitialController.class.getSimpleName();

  //
  // States
  //

  interface Interstitial {

    /**
     * Tracks progress of a show call; show only proceeds from IDLE. getEventState maps each value
     * one-to-one onto the report enum, with DISPLAYED_AD taken by the final else branch.
     */
    public enum DisplayState {
      IDLE, WAITING_FOR_AD, OPENING_CONTAINER, DISPLAYED_AD;

      public AdEvent.DisplayState getEventState() {
        if (this == IDLE) {
          return AdEvent.DisplayState.Idle;
        } else if (this == WAITING_FOR_AD) {
          return AdEvent.DisplayState.Waiting;
        } else if (this == OPENING_CONTAINER) {
          return AdEvent.DisplayState.Opening;
        } else {
          return AdEvent.DisplayState.Displayed;
        }
      }
    }

    /**
     * The JSON value is what show sends as the load state in reportAttemptAd; hasCompletedLoading
     * is true for both AD_READY and FAILED.
     */
    public enum LoadState {
      IDLE("idle"), LOADING_AD("loading"), AD_READY("ready"), FAILED("failed");

      private final String mJsonValue;

      LoadState(String jsonValue) {
        mJsonValue = jsonValue;
      }

      public String getJsonValue() {
        return mJsonValue;
      }

      public boolean hasCompletedLoading() {
        return this == AD_READY || this == FAILED;
      }
    }
  }

  private AlertDialog mConfirmDismissDialog = null;
  /**
   * Passed as the phase to notifyDelegateFailedMemoryThreshold: PRECACHE from the load-failure
   * path and SHOW from the display-failure path.
   */
  private String PRECACHE = "PRECACHE";
  private String SHOW = "SHOW";

  //
  // Members
  //

  protected CreativeAdapter mCreativeAdapter = null;

  /**
   * Set once adCompleted runs, so onAdCompleted fires at most once per cycle and a container
   * created after completion is closed at once; cleared by setInternalAdParametersToInitial.
   */
  protected boolean mAdCompleted;
  /**
   * Created lazily by getAndUpdateRequestId, so a precache and the show that follows it share one
   * id until setInternalAdParametersToInitial clears it.
   */
  protected String mRequestId;
  /**
   * Set by destroy while a display is in progress; reset consumes it and calls destroy once the
   * display is IDLE.
   */
  protected boolean mDestroyDeferred = false;

  protected String mSurfaceName;
  protected Interstitial.DisplayState mDisplayState;
  protected Interstitial.LoadState mLoadState;

  /**
   * Kept so a pending delayed backgrounded report can be removed by
   * cancelPendingReportBackgrounded.
   */
  private Runnable mReportBackgroundedAdRunnable = null;

  /* Set to true for the duration of loading if we started a precache. */
  private boolean mIsPrecache = false;

  /**
   * Zero means the container was never opened in this cycle; handleAdFailure then reports an
   * elapsed time of 0.
   */
  long mOpenContainerTime;
  long mLoadCreativeStartTime;
  long mAttemptStartTime;
  long mDisplayStartTime;
  /**
   * Ensures each cycle reports exactly one of displayed or failed, whichever comes first.
   */
  boolean mDidReportImpression;
  protected boolean mRewardCreditGranted = false;
  /**
   * Zero means no visible or hidden event yet in this cycle; the pair gives the resume duration.
   */
  long mLastContainerVisibleTime;
  long mLastContainerHiddenTime;
  /**
   * presentContainer sets the desired volume for the ad and reset restores it.
   */
  private final AdVolumeSettings mVolumeSettings;

  /**
   * Registered with the provider in the constructor and passed as the DELEGATE_ID extra, so the
   * container activity or dialog can reach this controller; unregistered in destroy.
   */
  private final InterstitialAdContainerDelegateProvider.InterstitialAdContainerDelegateId mInterstitialContainerDelegateId;

  private AdContainer mAdContainer;
  /**
   * May be null; reward credit is then reported but not queued.
   */
  protected IncentivizedCreditQueue mIncentivizedCreditQueue;

  protected AdEvent.RestartState mRestartState;

  protected AdSlotResult mAdResult;
  /**
   * The cause of the most recent load failure; show uses it to tell Unfulfilled apart from other
   * failures on a precached-only call.
   */
  protected AdEvent.FailedLoadAdCause mFailedLoadAdCause;

  /**
   * States and ad parameters are set before the delegate is registered, so the first container
   * callback already finds IDLE states.
   */
  public BaseInterstitialController(Context context, BaseInterstitialControllerParameters parameters) {
    super(context, parameters);
    setInternalStatesToInitial();
    setInternalAdParametersToInitial();
    mInterstitialContainerDelegateId =
        InterstitialAdContainerDelegateProvider.onDelegateCreated(this);
    mIncentivizedCreditQueue = parameters.mIncentivizedCreditQueue;
    mVolumeSettings = new AdVolumeSettings(context);

    AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", getActivityContext());
  }

  public AdContainer getAdContainer() {
    return mAdContainer;
  }

  public String getSurfaceName() {
    return mSurfaceName;
  }

  public boolean getRewardCreditGranted() {
    return mRewardCreditGranted;
  }

  Interstitial.DisplayState getDisplayState() {
    return mDisplayState;
  }

  Interstitial.LoadState getLoadState() {
    return mLoadState;
  }

  long getAttemptStartTime() {
    return mAttemptStartTime;
  }

  long getDisplayStartTime() {
    return mDisplayStartTime;
  }

  boolean isPrecachingForLoad() {
    return mIsPrecache;
  }

  @Override
  public void handleSerialW2EProceed() {
    /* Does nothing for interstitial. */
  }

  public AdSlotResult getAdResult() {
    return mAdResult;
  }

  void setAdContainer(AdContainer adContainer) {
    mAdContainer = adContainer;
  }

  /**
   * Only marks the slot as loading, reusing or creating the request id, and reports the request;
   * setInternalStatesToLoading records it as a precache when no show is waiting.
   */
  void loadAd() {
    AdLog.m(LOG_TAG, "loading " + getAdSlotName() + " ", getActivityContext());
    setInternalStatesToLoading();
    getAndUpdateRequestId();
    getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId, mIsPrecache, null);
  }

  /**
   * The creative start time lets onLoadedAd report creative time separately from total load time;
   * the timeout starts before the adapter is asked to load.
   */
  void loadAdCreative() {
    mLoadCreativeStartTime = System.currentTimeMillis();
    startCreativeLoadTimeout();
    mCreativeAdapter.loadAd(getActivityContext());
  }

  void show(Activity activity, boolean precachedOnly, String surfaceName) {
    AdLog.d(LOG_TAG, "show: precachedOnly=" + precachedOnly +
        ", displayState=" + mDisplayState);

    // A second show while waiting, opening or displaying is ignored without any delegate callback.
    if (mDisplayState != Interstitial.DisplayState.IDLE) {
      AdLog.d(LOG_TAG, "  ==> display state is not IDLE, bailing!");
      return;
    }

    // A failed earlier precache is cleared with a forced reset, since a plain reset leaves states
    // alone while the display is IDLE, so a fresh load can start.
    if (mLoadState == Interstitial.LoadState.FAILED && !precachedOnly) {
      AdLog.d(LOG_TAG, "show: loadState == FAILED and not precachedOnly, calling reset(true)");
      // Reset in case the precache failed before.
      reset(true);
    }

    if (TextUtils.isEmpty(surfaceName)) {
      AdLog.w(LOG_TAG, "Empty surfaceName passed. You should be passing a " +
          "non-empty surfaceName.");
    }

    mSurfaceName = surfaceName;
    mDisplayState = Interstitial.DisplayState.WAITING_FOR_AD;
    mAttemptStartTime = System.currentTimeMillis();
    // Reuses a precache's request id if one exists, so the attempt report matches the earlier load
    // report.
    getAndUpdateRequestId();

    long loadMs = 0;
    // Measured before loadAd resets the load start time: a precache begun 3000 ms earlier reports
    // 3000, a slot never loaded reports 0.
    if (mLoadState != Interstitial.LoadState.IDLE) {
      loadMs = System.currentTimeMillis() - mLoadStartTime;
    }

    // Falls back to the request id when no line item has been chosen yet.
    String impressionId = (mAdResult != null && mAdResult.ad != null) ? mAdResult.ad.getImpressionId() : mRequestId;

    // HACK: if the ad creative attempt is 'unfulfilled', there may be no mCreativeAdapter
    //       otherwise, just grab the creativeAdapter information
    String networkType = "";
    String adGroupId = "";
    if (mCreativeAdapter != null) {
      networkType = mCreativeAdapter.getNetworkType();
      adGroupId = mCreativeAdapter.getAdGroupId();
    }

    getReportService().reportAttemptAd(getAdSlotName(), getAdSlotType(), mLoadState.getJsonValue(), loadMs, 0,
      impressionId, networkType, adGroupId);

    // The attempt is reported before this check, so a show refused for memory still counts as an
    // attempt; the map must hold the listed keys with Long, Boolean and String values for these
    // casts.
    if (MeldelixAdsManager.memoryFeatureEnabled) {
      String label = "Showing " + getAdSlotName();
      HashMap<String, Object> thresholdInfo =
          MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), label);
      getReportService().reportMemoryStats(
          getAdSlotName(),
          null,
          AdEvent.MemoryState.BeforeShow,
          (Long) thresholdInfo.get("USED_PSS"),
          (Long) thresholdInfo.get("AVAILABLE_PSS"),
          MeldelixAdsManager.getMemoryThreshold(),
          (Long) thresholdInfo.get("THRESHOLD_PSS"),
          (Long) thresholdInfo.get("TOTAL_DEVICE_MEM"),
          (String) thresholdInfo.get("MESSAGE")
      );

      if (MeldelixAdsManager.isMemoryThresholdEnabled() &&
        !(Boolean) thresholdInfo.get("IS_WITHIN_MEMORY_THRESHOLD")) {
        String memMessage = (String) thresholdInfo.get("MESSAGE");
        AdEvent.FailedAdCause memoryCause = AdEvent.FailedAdCause.MemoryThreshold;
        // MemoryThreshold makes handleAdFailure notify the SHOW phase instead of a display
        // failure.
        handleAdFailure(memoryCause, memMessage, false);
        return;
      }
    }

    // With precachedOnly, any load state other than AD_READY ends the attempt here; AD_READY falls
    // through to the normal path.
    if (precachedOnly) {
      if (mLoadState == Interstitial.LoadState.LOADING_AD) {
        // No inventory ready, we either go to ad abandoned or they
        // can come back later and just try show() without precachedOnly.
        mDisplayState = Interstitial.DisplayState.IDLE;

        getReportService().reportFailedAd(
          getAdSlotName(),
          mAdResult,
          getAdSlotType(),
          getSurfaceName(),
          System.currentTimeMillis() - mAttemptStartTime,
          0,
          AdEvent.FailedAdCause.AdAbandoned,
          "game called i12.show with precachedOnly and we were still loading.",
          0
        );

        notifyDelegateFailedToDisplayAd(false);

        return;
      } else if (mLoadState == Interstitial.LoadState.IDLE) {
        String msg = "game called i12.show with precachedOnly flag without ever trying to precache";
        AdEvent.FailedAdCause cause = AdEvent.FailedAdCause.NoAd;
        handleAdFailure(cause, msg, false);
        return;
      } else if (mLoadState == Interstitial.LoadState.FAILED) {
        // Load attempt failed.  Game called show in precache mode but the precache failed.
        String msg = "game called i12.show with precachedOnly flag but precache failed";
        // For example, a precache that failed as Unfulfilled reports Unfulfilled, while a Timeout
        // or any other cause reports LoadFailed.
        AdEvent.FailedAdCause cause =
            mFailedLoadAdCause == AdEvent.FailedLoadAdCause.Unfulfilled ?
                AdEvent.FailedAdCause.Unfulfilled : AdEvent.FailedAdCause.LoadFailed;
        handleAdFailure(cause, msg, false);
        return;
      }
    }

    loadAd();
    startDisplayTimeout();

    // A ready ad opens its container now; a loading one shows a spinner, and onLoadedAd later sees
    // WAITING_FOR_AD and opens the container itself.
    if (mLoadState == Interstitial.LoadState.AD_READY) {
      presentContainer(activity);
    } else if (mLoadState == Interstitial.LoadState.LOADING_AD) {
      presentLoadingDialog(activity);
    }
  }

  /**
   * Ends a display cycle; with both states IDLE nothing is in flight, so repeat calls such as a
   * late container destroy do nothing.
   */
  protected void adCompleted(boolean willReload) {
    AdLog.m(LOG_TAG, "completed " + getAdSlotName() + " ", getActivityContext());

    if (mDisplayState == Interstitial.DisplayState.IDLE
            && mLoadState == Interstitial.LoadState.IDLE) {
      return;
    }

    if (!mAdCompleted) {
      onAdCompleted();
    }

    mAdCompleted = true;
    if (mAdContainer != null) {
      mAdContainer.closeAd();
    } else if (mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER && !isDirect()) {
      return;
    }

    // When a timed-out load keeps going, only the pending show is dropped: display goes back to
    // IDLE, the load state and ad parameters stay, and timers and dialogs stop.
    if (getClientConfigOptions().isContinueLoadingEnabled() && willReload) {
      if (mDisplayState == Interstitial.DisplayState.WAITING_FOR_AD) {
        mDisplayState = Interstitial.DisplayState.IDLE;
        stopAllPendingDialogAndEvents();
        return;
      } else {
        AdLog.e(LOG_TAG, "Unexpected DisplayState " + mDisplayState +
            " while continuing loading.");
      }
    }
    reset();
  }

  protected void handleAdLoadFailure(
      AdEvent.FailedLoadAdCause failedLoadAdCause,
      String message) {

    // A memory-threshold load failure is reported and signalled as the PRECACHE phase without
    // changing either state.
    if(failedLoadAdCause == AdEvent.FailedLoadAdCause.MemoryThreshold) {
      getReportService().reportFailedLoadAd(
        getAdSlotName(),
        mAdResult,
        getAdSlotType(),
        mIsPrecache,
        System.currentTimeMillis() - mLoadStartTime,
        failedLoadAdCause,
        message,
        mCreativesAttempted,
        mDisplayState.getEventState(),
        mRestartState,
        mLastProviderError
      );

      notifyDelegateFailedMemoryThreshold(PRECACHE);
      return;
    }

    boolean willReload = false;

    // Only a load in progress moves to FAILED and is reported; if it already failed or finished,
    // the pending-show handling below still runs.
    if (mLoadState == Interstitial.LoadState.LOADING_AD) {
      mLoadState = Interstitial.LoadState.FAILED;
      mFailedLoadAdCause = failedLoadAdCause;

      getReportService().reportFailedLoadAd(
          getAdSlotName(),
          mAdResult,
          getAdSlotType(),
          mIsPrecache,
          System.currentTimeMillis() - mLoadStartTime,
          failedLoadAdCause,
          message,
          mCreativesAttempted,
          mDisplayState.getEventState(),
          mRestartState,
          mLastProviderError
      );

      notifyDelegateFailedToLoadAd();

      // On a timeout with continue-loading on, the load is reported failed and then flipped back
      // to LOADING_AD with cause LoadingContinued, and willReload tells the display path to keep
      // it alive.
      if (getClientConfigOptions().isContinueLoadingEnabled() && failedLoadAdCause == AdEvent.FailedLoadAdCause.Timeout) {
        willReload = true;
        mLoadState = Interstitial.LoadState.LOADING_AD;
        mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadingContinued;
      }

    }

    // A load failure becomes a display failure only while a show is pending; Unfulfilled and
    // AdAbandoned keep their cause, and any other, such as Timeout, becomes LoadFailed.
    if (mDisplayState == Interstitial.DisplayState.WAITING_FOR_AD
        || mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER) {

      AdEvent.FailedAdCause adCause = AdEvent.FailedAdCause.LoadFailed;
      if (failedLoadAdCause == AdEvent.FailedLoadAdCause.Unfulfilled) {
        adCause = AdEvent.FailedAdCause.Unfulfilled;
      } else if (failedLoadAdCause == AdEvent.FailedLoadAdCause.AdAbandoned) {
        adCause = AdEvent.FailedAdCause.AdAbandoned;
      }
      handleAdFailure(adCause, message, willReload);
    }
  }

  /**
   * Reports the failure once per cycle, notifies the subclass, then always finishes through
   * adCompleted with willContinue passed on as its reload flag.
   */
  protected void handleAdFailure(
      AdEvent.FailedAdCause failedAdCause,
      String failedMessage,
      boolean willContinue) {

    if (willContinue) {
      // The continue report always carries Timeout as its cause; its final argument is true while
      // no displayed or failed report has been sent this cycle.
      getReportService().reportContinueLoadAd(
        getAdSlotName(),
        mAdResult,
        getAdSlotType(),
        mIsPrecache,
        System.currentTimeMillis() - mAttemptStartTime,
        AdEvent.FailedLoadAdCause.Timeout,
        failedMessage,
        mCreativesAttempted,
        mDisplayState.getEventState(),
        mRestartState,
        !mDidReportImpression
      );
    }

    // Only the first failure of a cycle is reported; later ones in the same cycle still notify and
    // complete.
    if (!mDidReportImpression) {
      mDidReportImpression = true;

      long elapsedTime = 0;

      // For example, a container opened at 1000 ms and failing at 1800 ms reports 800; a container
      // never opened reports 0.
      if (mOpenContainerTime != 0) {
        elapsedTime = System.currentTimeMillis() - mOpenContainerTime;
      }

      String networkRequestId = "";
      String networkType = "";
      String adGroupId = "";
      Double publisherRevenue = null;

      if (mCreativeAdapter != null) {
        networkRequestId = mCreativeAdapter.getNetworkRequestID();
        networkType = mCreativeAdapter.getNetworkType();
        adGroupId = mCreativeAdapter.getAdGroupId();
        publisherRevenue = mCreativeAdapter.getRevenue();
      }

      String impressionId = (mAdResult != null && mAdResult.ad != null) ? mAdResult.ad.getImpressionId() : "";

      getReportService().reportFailedAd(
        getAdSlotName(),
        mAdResult,
        getAdSlotType(),
        getSurfaceName(),
        System.currentTimeMillis() - mAttemptStartTime,
        0,
        failedAdCause,
        failedMessage,
        elapsedTime
      );

      getReportService().reportFailedAdDetails(
        impressionId,
        publisherRevenue,
        networkRequestId,
        networkType,
        adGroupId,
        System.currentTimeMillis() - mLoadCompleteTime
      );

      // Computed for every first failure but sent only when the cause is Unfulfilled.
      String unfulfilledImpressionId = getImpressionId(mAdResult, mRequestId);
      if (failedAdCause == AdEvent.FailedAdCause.Unfulfilled) {
        getReportService().reportUnfulfilled(
          getAdSlotName(),
          unfulfilledImpressionId,
          getUnfulfilledMask(mAdResult),
          mLastProviderError
        );
      }

    }

    if (failedAdCause == AdEvent.FailedAdCause.MemoryThreshold) {
      notifyDelegateFailedMemoryThreshold(SHOW);
    } else {
      notifyDelegateFailedToDisplayAd(willContinue);
    }

    // Even on the continue path, adCompleted runs; with willContinue it only drops the waiting
    // show.
    adCompleted(willContinue);
  }

  /**
   * Called once the ad is on screen, either after showing in a container or from the direct
   * adapter's callback; all start timeouts are cancelled here.
   */
  void adDidAppear() {
    AdLog.m(LOG_TAG, "adDidAppear: slot=" + getAdSlotName() + " ", getActivityContext());


    if (MeldelixAdsManager.memoryFeatureEnabled) {
      String label = "After showing " + getAdSlotName();
      HashMap<String, Object> thresholdInfo =
          MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), label);
      getReportService().reportMemoryStats(
            getAdSlotName(),
            null,
            AdEvent.MemoryState.AfterShow,
            (Long) thresholdInfo.get("USED_PSS"),
            (Long) thresholdInfo.get("AVAILABLE_PSS"),
            MeldelixAdsManager.getMemoryThreshold(),
            (Long) thresholdInfo.get("THRESHOLD_PSS"),
            (Long) thresholdInfo.get("TOTAL_DEVICE_MEM"),
            (String) thresholdInfo.get("MESSAGE")
      );
    }

    mDisplayState = Interstitial.DisplayState.DISPLAYED_AD;
    cancelDisplayTimeout();
    cancelCreativeLoadTimeout();
    cancelExpiryTimeout();

    // If closing is already allowed the adapter hears it now; otherwise startCloseDelay runs,
    // which is empty in this class.
    if (isCloseAllowed()) {
      mCreativeAdapter.onCloseAllowedChanged();
    } else {
      startCloseDelay();
    }

    // Restarted by onAdContainerVisible, so hide timing counts from the latest time the ad became
    // visible.
    mDisplayStartTime = System.currentTimeMillis();
    setAdImpressionDetails();

    // mAdResult.ad must be set here; a failure reported earlier in the cycle blocks the displayed
    // and impression reports.
    if (!mDidReportImpression) {
      mDidReportImpression = true;
      getReportService().reportDisplayedAd(
        mAdResult.ad,
        System.currentTimeMillis() - mAttemptStartTime,
        System.currentTimeMillis() - mOpenContainerTime,
        0
      );

      reportImpression();

      // Only non-ThirdParty creatives trigger onReceivedIlrd from here.
      if (mAdResult.ad.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty) {
        onReceivedIlrd();
      }
    }

    notifyDelegateDisplayedAd();
  }

  /**
   * Each adapter getter sits in its own try block, so one that throws keeps its placeholder
   * default without losing the others.
   */
  private void reportImpression() {
    String networkRequestID = "networkRequestID_missing"; // default when the adapter can't provide it
    String networkType = "networkType_missing";
    String adGroupID = "adGroupId_missing";

    try {
      networkRequestID = mCreativeAdapter.getNetworkRequestID();
    } catch (Exception e) {
    }

    try {
      networkType = mCreativeAdapter.getNetworkType();
    } catch (Exception e) {
    }

    try {
      adGroupID = mCreativeAdapter.getAdGroupId();
    } catch (Exception e) {
    }

    // Only measured for precached ads.
    long loadDeltaTime = 0;
    // For example, a precache that finished loading at 5000 ms and shows at 12000 ms reports 7000;
    // a live load reports 0.
    if (mIsPrecache) {
      loadDeltaTime = System.currentTimeMillis() - mLoadCompleteTime;
    }

    getReportService().reportImpression(
        mAdResult.ad,
        networkType,
        loadDeltaTime);

    // The surfaced impression is only sent when the caller passed a non-empty surface name.
    if (!TextUtils.isEmpty(mSurfaceName)) {
      getReportService().reportImpressionSurfaced(
          mAdResult.ad,
          networkType,
          mSurfaceName,
          loadDeltaTime
      );
    }

    getReportService().reportImpressionDetails(
            mAdResult.ad.getImpressionId(),
            mCreativeAdapter.getRevenue(),
            networkRequestID,
            networkType,
            adGroupID,
            loadDeltaTime
    );
  }

  /**
   * Needs a line item and an adapter; after reporting, the adapter's revenue data is cleared.
   */
  private void reportImpressionIlrd() {
    if(mAdResult == null ||
            mAdResult.ad == null ||
            mCreativeAdapter == null) {
      AdLog.w(LOG_TAG, "Failed to call reportImpressionIlrd due to " +
              "line item or creativeAdapter is not available");
      return;
    }

    getReportService().reportImpressionIlrd(
      mAdResult.ad.getImpressionId(),
        mCreativeAdapter.getAdUnitFormat(),
        mCreativeAdapter);

    if(mCreativeAdapter != null) {
      mCreativeAdapter.clearRevenueData();
    }
  }

  /**
   * Runs the subclass hook before the adapter is destroyed and nulls the field, so a second call
   * does nothing.
   */
  void destroyCreativeAdapter() {
    if (mCreativeAdapter == null) {
      return;
    }

    this.onBeforeDestroy(mCreativeAdapter);
    mCreativeAdapter.destroyAd();
    mCreativeAdapter = null;
  }

  //
  // Hiding the ad after completion of the display cycle
  //

  void reset() {
    reset(false);
  }

  /**
   * Ordered steps: restore volume, report dismissal if an ad was on screen, destroy the adapter,
   * then clear states and parameters when a display was in progress or force is set.
   */
  void reset(boolean force) {
    mVolumeSettings.restoreVolume();

    if (mDisplayState == Interstitial.DisplayState.DISPLAYED_AD) {
      getReportService().reportDismissedAd(mAdResult.ad, System.currentTimeMillis() - mDisplayStartTime);
      notifyDelegateDismissedAd();
    }

    if (mCreativeAdapter != null) {
      // The adapter is destroyed on the handler's thread, directly when already on it, otherwise
      // by posting.
      if (Looper.myLooper() == getHandler().getLooper()) {
        destroyCreativeAdapter();
      } else {
        getHandler().post(new Runnable() {
          @Override
          public void run() {
            destroyCreativeAdapter();
          }
        });
      }
    }

    // Unless forced, states and ad parameters are only cleared when a display was in progress.
    if (force || mDisplayState != Interstitial.DisplayState.IDLE) {
      setInternalStatesToInitial();
      // destroy now finds the display IDLE, so it reports any discard, resets again and
      // unregisters; the inner reset deals with the confirm dialog and reward flag, so the rest is
      // skipped.
      if (mDestroyDeferred) {
        mDestroyDeferred = false;
        destroy();
        return;
      }
      setInternalAdParametersToInitial();
      stopAllPendingDialogAndEvents();
    }

    if (mConfirmDismissDialog != null) {
      mConfirmDismissDialog.dismiss();
      mConfirmDismissDialog = null;
    }

    // Cleared on every reset, so each display can grant its reward once.
    mRewardCreditGranted = false;
  }

  /**
   * While a display is in progress the destroy is only recorded; reset repeats it when the cycle
   * ends.
   */
  public void destroy() {
    if (getDisplayState() != Interstitial.DisplayState.IDLE) {
      mDestroyDeferred = true;
      return;
    }
    // A ready ad that was never shown is reported as discarded, with its age since load
    // completion.
    if (mLoadState == Interstitial.LoadState.AD_READY) {
      getReportService().reportDiscardedAd(
          mAdResult.ad,
          System.currentTimeMillis() - mLoadCompleteTime,
          AdEvent.DiscardCause.Destroyed);
    }

    reset();
    InterstitialAdContainerDelegateProvider.onDelegateDestroyed(mInterstitialContainerDelegateId);
  }

  //
  // Privates
  //

  private ProgressDialog mProgressDialog;

  /**
   * A null activity falls back to the activity context; the dialog cannot be cancelled by the
   * user, so only dismissProgressDialog removes it.
   */
  private void presentLoadingDialog(Activity activity) {
    Context context = activity == null ? getActivityContext() : activity;
    mProgressDialog = new ProgressDialog(context);
    mProgressDialog.setIndeterminate(true);
    mProgressDialog.setMessage("Loading...");
    mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    mProgressDialog.setCancelable(false);
    mProgressDialog.show();
  }

  /**
   * Dismiss errors are logged rather than thrown, and the reference is cleared either way.
   */
  void dismissProgressDialog() {
    if (mProgressDialog != null) {
      try {
        mProgressDialog.dismiss();
      } catch (Exception e) {
        AdLog.e(LOG_TAG, "Could not properly dismiss progress dialog", e);
      }
      mProgressDialog = null;
    }
  }

  /**
   * The guard stops a second open while one is already in progress; mAdResult.ad must be set,
   * since it is read for the incentive and line-item reports.
   */
  private void presentContainer(Activity activity) {
    Context context = activity;
    if (mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER) {
      return;
    }

    mDisplayState = Interstitial.DisplayState.OPENING_CONTAINER;
    mOpenContainerTime = System.currentTimeMillis();
    mVolumeSettings.setDesiredVolume(getVolumeForAd());

    if (mAdResult.ad.isIncentivized()) {
      getReportService().reportActivityStarted(mAdResult.ad);
    }

    long attemptedTime = System.currentTimeMillis() - mAttemptStartTime;

    getReportService().reportShowLineItem(getAd(mAdResult), attemptedTime);

    if (activity == null) {
      context = getActivityContext();
    }

    // proxy to a new activity (or the direct adapter)
    if (isDirect()) {
      mCreativeAdapter.showDirectAd(mSurfaceName);
    } else {
      if (mCreativeAdapter != null && mCreativeAdapter.isAdTranslucent() && context instanceof Activity) {
        InterstitialTranslucentDialog dialog = new InterstitialTranslucentDialog(context, mInterstitialContainerDelegateId.getId());
        dialog.show();
      } else {
        Intent i = new Intent(context, InterstitialActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-Activity
        // context, which the fallback context may be.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("DELEGATE_ID", mInterstitialContainerDelegateId.getId());
        context.startActivity(i);
      }
    }
  }

  /**
   * Saves the shown ad's line item, network type, ad group and content value as the last
   * full-screen impression; skipped without an adapter.
   */
  private void setAdImpressionDetails() {
    if (mCreativeAdapter != null) {
      String networkType = mCreativeAdapter.getNetworkType();
      String adGroupId = mCreativeAdapter.getAdGroupId();
      String vic = null;
      if (mCreativeAdapter.getAdContent() != null) {
        vic = mCreativeAdapter.getAdContent().getVic();
      }
      DefaultAdLocalStorage.setLastFullScreenAdImpressionDetails(
        getActivityContext(),
        new AdImpressionDetails(mAdResult.ad, networkType, adGroupId, vic)
      );
    }
  }

  /**
   * Creates an id only when none exists, so repeat calls return the same value until
   * setInternalAdParametersToInitial or setRequestId replaces it.
   */
  protected String getAndUpdateRequestId() {
    if (mRequestId == null) {
      mRequestId = UUID.randomUUID().toString();
    }
    return mRequestId;
  }

  void setRequestId(String requestId) {
    this.mRequestId = requestId;
  }

  //
  // CreativeAdapterDelegate
  //

  @Override
  public void onLoadedAd(CreativeAdapter loadedAdapter) {
    // A callback from an adapter other than the current one is ignored.
    if (mCreativeAdapter != loadedAdapter) {
      return;
    }
    mLoadState = Interstitial.LoadState.AD_READY;
    mLoadCompleteTime = System.currentTimeMillis();
    getReportService().reportLoadedAd(
      mAdResult.ad,
      mIsPrecache,
      false,
      System.currentTimeMillis() - mLoadStartTime,
      System.currentTimeMillis() - mLoadCreativeStartTime,
      mCreativesAttempted,
      mDisplayState.getEventState(),
      mRestartState
    );

    getReportService().reportLoadedAdDetails(mAdResult.ad,
                                             mRequestId,
                                             loadedAdapter.getNetworkRequestID(),
                                             loadedAdapter.getNetworkType(),
                                             loadedAdapter.getNetworkLineItemId(),
                                             loadedAdapter.getPublisherRevenue(),
                                             loadedAdapter.getBannerAdSize());

    notifyDelegateLoadedAd();

    // A show was waiting: the spinner goes and the container opens with a null activity, which
    // falls back to the activity context.
    if (getDisplayState() == Interstitial.DisplayState.WAITING_FOR_AD) {
      dismissProgressDialog();
      presentContainer(null);
    }
  }

  @Override
  public void onFailedToLoadAd(CreativeAdapter adapter, String message) {
    if (mCreativeAdapter != adapter) return;
    cancelCreativeLoadTimeout();
    // ThirdParty failures mark the provider failed, keep the message as the last provider error
    // and pass on whatever cause is already recorded; other failures set LoadLineItemFailed.
    if (mAdResult != null && mAdResult.ad != null && mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
      mProviderFailed = true;
      getReportService().reportFailedLoadLineItem(
          mAdResult.ad,
          System.currentTimeMillis() - mLoadStartTime,
          AdEvent.FailedLoadLineItemCause.ProviderFailed,
          message
      );
      mLastProviderError = message;
    } else {
      mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
      getReportService().reportFailedLoadLineItem(
          getAdSlotName(),
          mRequestId,
          null,
          System.currentTimeMillis() - mLoadStartTime,
          AdEvent.FailedLoadLineItemCause.LoadContentFailed,
          message
      );
    }

    handleAdLoadFailure(mFailedLoadAdCause, message);
  }

  @Override
  public void onDisplayedDirectAd(CreativeAdapter creativeAdapter) {
    if (mCreativeAdapter != creativeAdapter) {
      return;
    }
    adDidAppear();
  }

  @Override
  public void onFailedToDisplayDirectAd(CreativeAdapter creativeAdapter) {
    if (mCreativeAdapter != creativeAdapter) {
      return;
    }
    handleAdFailure(AdEvent.FailedAdCause.DisplayFailed, "onFailedToDisplayDirectAd", false);
  }

  @Override
  public void onDirectAdClosed(CreativeAdapter creativeAdapter) {
    if (mCreativeAdapter != creativeAdapter) {
      return;
    }
    adCompleted(false);
  }

  @Override
  public void onClickedAd(CreativeAdapter creativeAdapter) {
    // Only closes when the line item asks for it and a container exists; direct ads are not closed
    // here.
    if (mAdResult.ad.shouldCloseOnClickthrough() && mAdContainer != null) {
      mAdContainer.closeAd();
    }
  }

  //
  // InterstitialAdContainerDelegate
  //

  @Override
  public void onAdContainerCreated(AdContainer adContainer) {
    // A container that arrives when no ad is ready is closed at once and not kept.
    if (mLoadState != Interstitial.LoadState.AD_READY) {
      adContainer.closeAd();
      return;
    }

    // Save the container.
    mAdContainer = adContainer;

    // Completion already happened while the container was opening, so it is closed and the cycle
    // reset.
    if (mAdCompleted) {
      adContainer.closeAd();
      reset();
    } else {
      onBeforeShow(mCreativeAdapter, adContainer);
      mCreativeAdapter.showAd(mAdContainer);
      adDidAppear();
    }
  }

  @Override
  public void onAdContainerVisible(AdContainer adContainer) {
    if (mAdContainer != adContainer) return;
    if (mCreativeAdapter != null) {
      mCreativeAdapter.onAdVisible();
    }

    mLastContainerVisibleTime = System.currentTimeMillis();

    // Restarts display timing only once the ad has been displayed, not while the container is
    // still opening.
    if (mDisplayState == Interstitial.DisplayState.DISPLAYED_AD) {
      mDisplayStartTime = System.currentTimeMillis();
    }

    // A resume is reported only after an earlier hide; hidden at 4000 ms and visible at 6500 ms
    // reports 2500.
    if (mLastContainerHiddenTime != 0) {
      getReportService().reportResumedAd(
        mAdResult.ad,
        mDisplayState.getEventState(),
        mLastContainerVisibleTime - mLastContainerHiddenTime,
        false
      );
    }
  }

  @Override
  public void onAdContainerHidden(AdContainer adContainer) {
    if (mAdContainer != adContainer) return;
    if (mCreativeAdapter != null) {
      mCreativeAdapter.onAdHidden();
    }

    mLastContainerHiddenTime = System.currentTimeMillis();

    // Hiding before any visible event sends nothing.
    if (mLastContainerVisibleTime != 0) {

      // Time on screen since the latest display start; it counts as showed time only once the ad
      // was displayed, and background time is always 0.
      final long delta = mLastContainerHiddenTime - mDisplayStartTime;
      long totalShowedTime = 0;
      if (mDisplayState == Interstitial.DisplayState.DISPLAYED_AD) {
        totalShowedTime = delta;
      }

      final long finalBackgroundTime = 0;
      final long finalTotalShowedTime = totalShowedTime;
      final AdEvent.DisplayState displayState = mDisplayState.getEventState();

      // A pending report from an earlier hide is cancelled first, so quick hide and show cycles
      // leave just one report pending.
      cancelPendingReportBackgrounded();

      mReportBackgroundedAdRunnable = new Runnable() {
        @Override
        public void run() {
          if (mAdResult == null) {
            return;
          }

          getReportService().reportBackgroundedAd(mAdResult.ad, displayState,
                                                  finalBackgroundTime, delta,
                                                  finalTotalShowedTime);
        }
      };
      // The values captured above describe the moment of hiding; the report fires 10000 ms later
      // and is dropped if the ad result was cleared by then.
      getHandler().postDelayed(mReportBackgroundedAdRunnable, 10000);
    }
  }

  void cancelPendingReportBackgrounded() {
    if (mReportBackgroundedAdRunnable != null) {
      getHandler().removeCallbacks(mReportBackgroundedAdRunnable);
    }
    // Cleared even when nothing was pending, so the field never points at a callback that was
    // already removed.
    mReportBackgroundedAdRunnable = null;
  }

  @Override
  public void onAdContainerDestroyed(AdContainer adContainer) {
    if (mAdContainer != adContainer) return;
    adCompleted(false);
  }

  @Override
  public void onUserRequestedClose(AdContainer adContainer) {
    if (mAdContainer != adContainer) return;
    // A close request is ignored until closing is allowed; with an adapter it is asked to close,
    // otherwise the cycle completes directly.
    if (isCloseAllowed()) {
      if (mCreativeAdapter != null) {
        mCreativeAdapter.requestClose();
      } else {
        adCompleted(false);
      }
    }
  }

  //
  // Overrides
  //

  @Override
  public void onIncentivizedAdCredit() {
    if (AdLog.isEnabled()) {
      AdLog.i(LOG_TAG, "onIncentivizedAdCredit");
    }

    // The flag is set before the checks below, so repeat calls do nothing even when the ad has no
    // reward.
    if (!mRewardCreditGranted) {
      mRewardCreditGranted = true;

      LineItem ad = (mAdResult != null) ? mAdResult.ad : null;
      if (ad == null) {
        return;
      }

      IncentivizedReward reward = ad.getIncentivizedReward();
      if (reward == null || !reward.hasWorth()) {
        return;
      }

      getReportService().reportActivityClientComplete(ad);

      // The credit carries the surface name from show before it is queued.
      if (mIncentivizedCreditQueue != null) {
        IncentivizedCredit credit = ad.getIncentivizedCredit();
        credit.setSurfaceName(mSurfaceName);
        mIncentivizedCreditQueue.addCredit(credit);
      }

      mCreativeAdapter.showToast(ad.getIncentivizedCongratsMsg(), ad.getToastDuration());
    }
  }

  @Override
  public void onCreativeAdapterRequestClose(CreativeAdapter adapter) {
    // An incentivized ad closed before credit asks the user to confirm; otherwise the container,
    // if any, is closed.
    if (!mRewardCreditGranted && mAdResult.ad.isIncentivized()) {
      handleIncentivizedCloseBeforeCredit();
    } else if (mAdContainer != null) {
      mAdContainer.closeAd();
    }
  }

  @Override
  public void onReceivedIlrd() {
    // The client send reads the adapter's revenue before reportImpressionIlrd clears it, so this
    // order matters.
    sendIlrdToClient();
    reportImpressionIlrd();
  }

  /**
   * Sends the network name, not the network type, along with revenue to the impression tracker.
   */
  private void sendIlrdToClient() {
    if (mAdResult != null && mCreativeAdapter != null) {
      String vic = null;
      if (mCreativeAdapter.getAdContent() != null) {
        vic = mCreativeAdapter.getAdContent().getVic();
      }
      AdImpressionDetails adImpressionDetails = new AdImpressionDetails(mAdResult.ad,
                                                                        mCreativeAdapter.getNetworkName(),
                                                                        mCreativeAdapter.getAdGroupId(),
                                                                        vic);
      MeldelixAdsImpressionTracker.getInstance().send(mCreativeAdapter.getRevenue(), adImpressionDetails);
    }
  }

  protected final boolean isDirect() {
    return mCreativeAdapter != null && mCreativeAdapter.isDirect();
  }

  /**
   * The container supplies the dialog context, so nothing happens without one; an open dialog is
   * replaced.
   */
  protected void handleIncentivizedCloseBeforeCredit() {
    if (getAdContainer() == null) {
      return;
    }

    if (mConfirmDismissDialog != null) {
      mConfirmDismissDialog.dismiss();
      mConfirmDismissDialog = null;
    }

    // Whole seconds since display start, taken when the dialog opens: 12900 ms gives 12.
    final long mDurationInAd = (System.currentTimeMillis() - getDisplayStartTime()) / 1000;

    mConfirmDismissDialog = BaseCreativeAdapter.getConfirmDismissDialog(
        getAdContainer().getContext(),
        mAdResult.ad,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The first listener reports the cancel as true and completes the cycle.
            getReportService().reportActivityCancelDialog(
                mAdResult.ad,
                mDurationInAd,
                true);
            dialog.dismiss();
            adCompleted(false);
          }
        },
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The second listener reports false and resumes the adapter that was paused when the
            // dialog opened.
            getReportService().reportActivityCancelDialog(
                mAdResult.ad,
                mDurationInAd,
                false);
            mCreativeAdapter.onAdVisible();
          }
        });

    mConfirmDismissDialog.show();
    mCreativeAdapter.onAdHidden();
  }

  /**
   * A load begun with no show waiting counts as a precache; a load started from show sees
   * WAITING_FOR_AD and does not.
   */
  void setInternalStatesToLoading() {
    mLoadStartTime = System.currentTimeMillis();
    mLoadState = Interstitial.LoadState.LOADING_AD;
    mIsPrecache = mDisplayState == Interstitial.DisplayState.IDLE;
  }

  void setInternalStatesToInitial() {
    mDisplayState = Interstitial.DisplayState.IDLE;
    mLoadState = Interstitial.LoadState.IDLE;
    mRestartState = AdEvent.RestartState.Never;
  }

  /**
   * Clears the data of one cycle, the ad result, request id, container, flags and timestamps;
   * states and the adapter are handled elsewhere.
   */
  @Override
  protected void setInternalAdParametersToInitial() {
    super.setInternalAdParametersToInitial();
    mAdResult = null;
    mRequestId = null;
    mAdContainer = null;
    mDidReportImpression = false;
    mAdCompleted = false;
    mFailedLoadAdCause = null;
    mLastContainerHiddenTime = 0;
    mLastContainerVisibleTime = 0;
    mOpenContainerTime = 0;
    mLoadCreativeStartTime = 0;
    mAttemptStartTime = 0;
    mDisplayStartTime = 0;
  }

  /**
   * Used by reset and by the continue-loading path in adCompleted to stop the spinner, every timer
   * and any delayed backgrounded report.
   */
  void stopAllPendingDialogAndEvents() {
    dismissProgressDialog();
    cancelDisplayTimeout();
    cancelCreativeLoadTimeout();
    cancelCloseDelay();
    cancelPendingReportBackgrounded();
    cancelExpiryTimeout();
  }

  //
  // Container logic
  //

  void startCloseDelay() {
  }

  /**
   * Empty here, like startCloseDelay; adDidAppear and stopAllPendingDialogAndEvents call them.
   */
  void cancelCloseDelay() {
  }

  //
  // Abstract Functions
  //

  protected void onAdCompleted() {
  }

  // External hooks
  abstract void notifyDelegateLoadedAd();
  abstract void notifyDelegateFailedToLoadAd();
  abstract void notifyDelegateDisplayedAd();
  abstract void notifyDelegateDismissedAd();
  /**
   * retrying is true when a timed-out load keeps running after the show fails.
   */
  abstract void notifyDelegateFailedToDisplayAd(boolean retrying);
  /**
   * phase is either the PRECACHE or the SHOW string field.
   */
  abstract void notifyDelegateFailedMemoryThreshold(String phase);
  abstract void notifyDelegateSkippedAd();

  // Timeouts
  abstract void startCreativeLoadTimeout();
  /**
   * Cancelled when the adapter reports failure, when the ad appears, and by
   * stopAllPendingDialogAndEvents.
   */
  abstract void cancelCreativeLoadTimeout();
  abstract void startDisplayTimeout();
  abstract void cancelDisplayTimeout();
  abstract void startExpiryTimeout();
  /**
   * Cancelled when the ad appears and by stopAllPendingDialogAndEvents.
   */
  abstract void cancelExpiryTimeout();

}
