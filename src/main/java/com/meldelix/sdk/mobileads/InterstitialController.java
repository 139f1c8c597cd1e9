/*
 * Runs one full-screen ad slot from request to display. loadAd sends selectAds, and the matching
 * response resets the per-load counters and starts a waterfall over the returned line items.
 * Adapter failures and creative timeouts go through handleAdLoadFailure to the next line item, and
 * an exhausted waterfall may post a delayed selectAds retry under a fresh request id. A loaded ad
 * starts an expiry timer that discards and reloads it, while show is gated by the ad frequency
 * before the base class displays it. Every timer is posted on the base class's handler and tracked
 * in a Runnable field.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The concrete full-screen ad controller. It loads its slot through selectAds, walks the returned
 * line items until a creative loads (retrying a failed load within the load timeout when the slot
 * result or the configuration allows it), keeps a precached ad until its TTL runs out and then
 * loads a new one, and shows the ad when asked.
 */
public class InterstitialController extends BaseInterstitialController
    implements InterstitialAd, SelectAdsListener {

  private static final String LOG_TAG = InterstitialController.class.getSimpleName();

  /**
   * Null until the app sets one and cleared on destroy; every notification checks it, so events
   * are dropped when no delegate is set.
   */
  private InterstitialAdDelegate mDelegate;
  private FacebookDelegate mFacebookDelegate;

  /**
   * Counts show requests only while the frequency is above 1 and is never reset here, so the
   * one-in-N pattern carries across loads.
   */
  private int mShowOpportunities;
  /**
   * Retries made in the current load; it is the backoff exponent, so it starts each load at 0.
   */
  private int mLoadRetryCount;

  /**
   * Set once the close delay fires or the creative calls setCloseAllowed; cleared when a new
   * adapter is chosen or the delay restarts.
   */
  private boolean mCloseAllowed;
  private long mCloseDelayEndTime;
  /**
   * Milliseconds left on a paused close delay; 0 means not paused, which is why a pause stores at
   * least 1.
   */
  private long mCloseDelayRemainingMs;

  /**
   * Pending timer callbacks: a non-null field means the runnable is posted, and each runnable
   * nulls its own field when it runs.
   */
  private Runnable mLoadRetryRunnable;
  private Runnable mCreativeLoadTimeoutRunnable;
  private Runnable mDisplayTimeoutRunnable;
  private Runnable mExpiryRunnable;
  private Runnable mCloseDelayRunnable;

  public InterstitialController(Context context, InterstitialControllerParameters parameters) {
    super(context, parameters);
  }

  //
  // InterstitialAd
  //

  @Override
  public void precache() {
    if (mDisplayState != Interstitial.DisplayState.IDLE) {
      AdLog.d(LOG_TAG, "precache: the ad is being shown, ignoring");
      return;
    }
    // A FAILED state is cleared first; a load already running or ready makes loadAd return without
    // doing anything.
    if (mLoadState == Interstitial.LoadState.FAILED) {
      reset(true);
    }
    loadAd();
  }

  @Override
  public boolean isAvailable() {
    // Loaded and neither shown nor opening; the branded-asset getters return null unless this
    // holds.
    return mLoadState == Interstitial.LoadState.AD_READY
        && mDisplayState == Interstitial.DisplayState.IDLE;
  }

  @Override
  public void show(String surfaceName) {
    show(null, false, surfaceName);
  }

  @Override
  public void show(boolean precachedOnly, String surfaceName) {
    show(null, precachedOnly, surfaceName);
  }

  public void show(Activity activity, String surfaceName) {
    show(activity, false, surfaceName);
  }

  @Override
  void show(Activity activity, boolean precachedOnly, String surfaceName) {
    // The frequency gate runs before the base show, so a skipped request only reports the skip and
    // calls onSkippedAd, leaving the loaded ad in place.
    if (!shouldShowAd()) {
      AdLog.i(LOG_TAG, "show of " + getAdSlotName() + " skipped by the interstitial ad frequency");
      getReportService().reportSkippedAd(getAdSlotName(), getAdSlotType());
      notifyDelegateSkippedAd();
      return;
    }
    super.show(activity, precachedOnly, surfaceName);
  }

  /**
   * The configured interstitial ad frequency N lets one show request in N through.
   */
  protected boolean shouldShowAd() {
    int frequency = getConfiguration().getDefaultInterstitialAdFrequency();
    if (frequency <= 1) {
      return true;
    }
    // With frequency 3 the counter goes 1, 2, 3: the first two requests are skipped and the third
    // shows, then the sixth, the ninth and so on.
    mShowOpportunities++;
    return mShowOpportunities % frequency == 0;
  }

  @Override
  public void setDelegate(InterstitialAdDelegate delegate) {
    mDelegate = delegate;
  }

  InterstitialAdDelegate getDelegate() {
    return mDelegate;
  }

  @Override
  public void setFacebookDelegate(FacebookDelegate facebookDelegate) {
    mFacebookDelegate = facebookDelegate;
  }

  @Override
  public void onPauseActivity() {
    if (mCreativeAdapter != null) {
      mCreativeAdapter.onCallerActivityPause();
    }
  }

  @Override
  public void onResumeActivity() {
    if (mCreativeAdapter != null) {
      mCreativeAdapter.onCallerActivityResume();
    }
  }

  @Override
  public String getRequestId() {
    return mRequestId;
  }

  @Override
  public String offerImageUrl() {
    AdContent brandedAsset = getBrandedAsset();
    return brandedAsset != null ? brandedAsset.getPayload() : null;
  }

  @Override
  public BrandedHudIcon getBrandedHudIcon() {
    AdContent brandedAsset = getBrandedAsset();
    if (brandedAsset == null) {
      return null;
    }
    return new BrandedHudIcon(brandedAsset.getPayload(), brandedAsset.getOfferText(),
        brandedAsset.getOfferSubText(), brandedAsset.getHeight(), brandedAsset.getWidth());
  }

  private AdContent getBrandedAsset() {
    // Nothing is returned unless the ad is ready and idle, so the offer image and HUD icon vanish
    // while it is shown.
    if (mAdResult == null || mAdResult.ad == null || !isAvailable()) {
      return null;
    }
    // The first content of the chosen line item that is a branded asset with a non-empty payload
    // wins.
    for (AdContent adContent : mAdResult.ad.getAdContents()) {
      if (adContent != null
          && adContent.getContentClass() == AdContent.ContentClass.BRANDED_ASSET
          && !TextUtils.isEmpty(adContent.getPayload())) {
        return adContent;
      }
    }
    return null;
  }

  @Override
  public void destroy() {
    super.destroy();
    // Local cleanup runs only when the base did not defer destruction; otherwise the retry timer,
    // state and delegate are left for the deferred teardown.
    if (!mDestroyDeferred) {
      cancelLoadRetry();
      reset(true);
      mDelegate = null;
    }
  }

  //
  // What ParallelInterstitialController ranks loaded controllers by
  //

  double getRevenue() {
    Double revenue = mCreativeAdapter != null ? mCreativeAdapter.getRevenue() : null;
    // A missing adapter or an unknown revenue counts as 0 in the ranking.
    return revenue != null ? revenue : 0d;
  }

  int getPriority() {
    return (mAdResult != null && mAdResult.ad != null) ? mAdResult.ad.getPriority() : 0;
  }

  //
  // Loading
  //

  @Override
  void loadAd() {
    // Keeps one selectAds in flight and never reloads a ready ad.
    if (mLoadState == Interstitial.LoadState.LOADING_AD
        || mLoadState == Interstitial.LoadState.AD_READY) {
      return;
    }
    // The response is accepted only while mRequestId matches and the state is LOADING_AD, so the
    // base load runs before the request goes out.
    super.loadAd();
    selectAds();
  }

  private void selectAds() {
    // One slot per request, with the line item count capped by the configured interstitial
    // maximum; the response comes back to this controller.
    getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), mRequestId,
        getLocalTargetingParameters(), getConfiguration().getMaxInterstitialLineItems(), this);
  }

  @Override
  void setInternalStatesToLoading() {
    super.setInternalStatesToLoading();
    // Each new load starts with no pending retry and a backoff exponent of 0.
    cancelLoadRetry();
    mLoadRetryCount = 0;
  }

  @Override
  public void onSelectAdsComplete(String requestId, List<AdSlotResult> adSlotResults) {
    // Answers to an older request id, such as one replaced by a retry, or arriving after the load
    // ended are dropped.
    if (mRequestId == null || !mRequestId.equals(requestId)
        || mLoadState != Interstitial.LoadState.LOADING_AD) {
      return;
    }

    // The adapter, counters and flags left by the previous response are cleared before the new one
    // is read; only the first slot result is used.
    destroyCreativeAdapter();
    mAdResult = adSlotResults.isEmpty() ? null : adSlotResults.get(0);
    mCreativesAttempted = 0;
    mProviderFailed = false;
    mLastProviderError = null;
    mClientTargetingFailed = false;

    // Failure checks in order: no result, a server unfulfilled bitmask, then no line items.
    if (mAdResult == null) {
      handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "No select ads result.");
    } else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
      handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled, mAdResult.errorMessage);
    } else if (mAdResult.ads == null || mAdResult.ads.isEmpty()) {
      handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, mAdResult.errorMessage);
    } else {
      // the cause reported when no line item of the waterfall loads
      mFailedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;
      loadNextCreative();
    }
  }

  /**
   * Loads the first line item of the result not tried yet that validates and has a creative adapter.
   */
  private void loadNextCreative() {
    destroyCreativeAdapter();

    for (LineItem ad : mAdResult.ads) {
      // Line items remember being attempted, so each fallback resumes after the last item tried.
      if (ad.hasAttemptedLoad()) {
        continue;
      }
      ad.onAttemptedLoad();

      // Reported before validation, with elapsed ms since the load began and the count of items
      // already tried; the third item reports 2.
      getReportService().reportLoadLineItem(ad, System.currentTimeMillis() - mLoadStartTime,
          mCreativesAttempted);
      mCreativesAttempted++;

      AdValidation adValidation = validateAdModel(ad);
      if (!adValidation.isValid()) {
        // Any per-item failure replaces the Unfulfilled default, so the final failure says a line
        // item was tried and failed.
        mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
        getReportService().reportFailedLoadLineItem(ad, System.currentTimeMillis() - mLoadStartTime,
            AdEvent.FailedLoadLineItemCause.InvalidLineItem, adValidation.errorMessage);
        continue;
      }

      CreativeAdapter creativeAdapter = createCreativeAdapter(ad);
      if (creativeAdapter == null) {
        mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
        getReportService().reportFailedLoadLineItem(ad, System.currentTimeMillis() - mLoadStartTime,
            AdEvent.FailedLoadLineItemCause.ContentUnsupported, "could not create adapter");
        continue;
      }

      adValidation = creativeAdapter.validateAd();
      if (!adValidation.isValid()) {
        // The rejected adapter was never stored in mCreativeAdapter, so it is destroyed here.
        creativeAdapter.destroyAd();
        mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
        getReportService().reportFailedLoadLineItem(ad, System.currentTimeMillis() - mLoadStartTime,
            AdEvent.FailedLoadLineItemCause.InvalidContent, adValidation.errorMessage);
        continue;
      }

      // The chosen line item becomes mAdResult.ad, which the timeouts, close delay and branded
      // assets read from here on; close starts disallowed.
      mCloseAllowed = false;
      mCreativeAdapter = creativeAdapter;
      mAdResult.ad = ad;
      onCreatedCreativeAdapter(mCreativeAdapter);
      loadAdCreative();
      return;
    }

    // Reached once every line item has been attempted.
    handleAdLoadFailure(mFailedLoadAdCause, "No more creatives to fallback to");
  }

  /**
   * A failed creative falls back to the next line item; a failed load is retried when allowed.
   * Timeouts while showing and memory failures go straight to the base.
   */
  @Override
  protected void handleAdLoadFailure(AdEvent.FailedLoadAdCause failedLoadAdCause, String message) {
    // Only loading failures other than Timeout and MemoryThreshold are handled here. With a
    // current adapter the waterfall moves on; without one, a retry is tried. Any other case, or a
    // refused retry, goes to the base.
    if (mLoadState == Interstitial.LoadState.LOADING_AD
        && failedLoadAdCause != AdEvent.FailedLoadAdCause.Timeout
        && failedLoadAdCause != AdEvent.FailedLoadAdCause.MemoryThreshold) {
      if (mCreativeAdapter != null) {
        loadNextCreative();
        return;
      }
      if (scheduleLoadRetry()) {
        return;
      }
    }
    super.handleAdLoadFailure(failedLoadAdCause, message);
  }

  /**
   * Overridable so that other slot types can read their own retry flag from the configuration.
   */
  protected boolean canRetryLoadForConfiguration(AdConfiguration configuration) {
    return configuration.shouldRetryInterstitialLoad();
  }

  /**
   * Schedules a new selectAds after loadRetryDuration * loadRetryBackoffExponent ^ retries seconds,
   * as long as that stays within the load timeout counted from the start of the load.
   */
  private boolean scheduleLoadRetry() {
    // Either the slot result or the configuration can allow the retry.
    boolean shouldRetry = (mAdResult != null && mAdResult.shouldRetryLoad)
        || canRetryLoadForConfiguration(getConfiguration());
    if (!shouldRetry) {
      return false;
    }

    // With a 2 s duration and exponent 1.5, retries wait 2000, 3000 and 4500 ms. If 6 s have
    // passed, a 4500 ms wait would end at 10.5 s, past a 10 s timeout, so no retry is posted.
    long delayMs = (long) (getLoadRetryDurationSeconds()
        * Math.pow(getLoadRetryBackoffExponent(), mLoadRetryCount) * 1000);
    if (System.currentTimeMillis() - mLoadStartTime + delayMs > getLoadTimeoutSeconds() * 1000L) {
      return false;
    }

    // Counted only when a retry is posted, so a refused retry does not grow the backoff.
    mLoadRetryCount++;
    AdLog.i(LOG_TAG, "Retrying the load of " + getAdSlotName() + " in " + delayMs + " ms");
    mLoadRetryRunnable = new Runnable() {
      @Override
      public void run() {
        mLoadRetryRunnable = null;
        // The load may have ended while waiting; a still-loading slot re-requests under a fresh
        // id, so late answers to the old id are dropped.
        if (mLoadState == Interstitial.LoadState.LOADING_AD) {
          setRequestId(UUID.randomUUID().toString());
          getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId,
              isPrecachingForLoad(), null);
          selectAds();
        }
      }
    };
    getHandler().postDelayed(mLoadRetryRunnable, delayMs);
    return true;
  }

  private void cancelLoadRetry() {
    // Does nothing when no retry is pending.
    if (mLoadRetryRunnable != null) {
      getHandler().removeCallbacks(mLoadRetryRunnable);
      mLoadRetryRunnable = null;
    }
  }

  private long getLoadTimeoutSeconds() {
    // A positive slot result value wins and 0 or less falls back to the configuration; the next
    // two getters use the same rule.
    return (mAdResult != null && mAdResult.loadTimeoutSeconds > 0)
        ? mAdResult.loadTimeoutSeconds : getConfiguration().getLoadTimeoutSeconds();
  }

  private long getLoadRetryDurationSeconds() {
    return (mAdResult != null && mAdResult.loadRetryDurationSeconds > 0)
        ? mAdResult.loadRetryDurationSeconds : getConfiguration().getLoadRetryDurationSeconds();
  }

  private float getLoadRetryBackoffExponent() {
    return (mAdResult != null && mAdResult.loadRetryBackoffExponent > 0)
        ? mAdResult.loadRetryBackoffExponent : getConfiguration().getLoadRetryBackoffExponent();
  }

  CreativeAdapter createCreativeAdapter(LineItem ad) {
    CreativeAdapter creativeAdapter = null;
    // Image, rich and video creatives use built-in adapters, and rich ones with internal feature
    // access also get the Facebook delegate. Third-party creatives go through the mediation
    // factory. Any other type yields null, which loadNextCreative reports as ContentUnsupported.
    switch (ad.getAdCreativeType()) {
      case Image:
        creativeAdapter = new ImageCreativeAdapter(ad,
            ImageCreativeAdapter.PlacementType.Interstitial, this, getReportService());
        break;
      case Rich:
        if (ad.hasInternalFeaturesAccess()) {
          creativeAdapter = new MRAIDInternalCreativeAdapter(ad,
              MRAIDWebView.PlacementType.Interstitial, this, mFacebookDelegate,
              getReportService(), getConfiguration());
        } else {
          creativeAdapter = new MRAIDCreativeAdapter(ad,
              MRAIDWebView.PlacementType.Interstitial, this, getReportService(), null,
              getConfiguration());
        }
        break;
      case Video:
        creativeAdapter = new VideoCreativeAdapter(ad, this, getReportService());
        break;
      case ThirdParty:
        creativeAdapter = thirdPartyCreativeHandler(ad, CreativeAdapterType.CreativeInterstitialAdapter);
        break;
      default:
        AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + ad.getAdCreativeType() + ", "
            + ad.getProviderId() + "]");
        break;
    }
    return creativeAdapter;
  }

  //
  // CreativeAdapterDelegate
  //

  @Override
  public void onLoadedAd(CreativeAdapter loadedAdapter) {
    // Callbacks from an adapter that is no longer current, for example one replaced after a
    // timeout, are ignored.
    if (mCreativeAdapter != loadedAdapter) {
      return;
    }
    cancelCreativeLoadTimeout();
    super.onLoadedAd(loadedAdapter);
    // A reload started by precache expiry is marked complete once its creative loads.
    if (mRestartState == AdEvent.RestartState.Loading) {
      mRestartState = AdEvent.RestartState.Complete;
    }
    // The expiry clock starts only if the base left the ad ready and idle.
    if (mLoadState == Interstitial.LoadState.AD_READY
        && mDisplayState == Interstitial.DisplayState.IDLE) {
      startExpiryTimeout();
    }
  }

  @Override
  public void onClickedAd(CreativeAdapter creativeAdapter) {
    if (mDelegate != null) {
      mDelegate.onClickedAd(getAdSlotName(), mSurfaceName);
    }
    super.onClickedAd(creativeAdapter);
  }

  @Override
  public float getVolumeForAd() {
    // Without a delegate, ads play at full volume.
    if (mDelegate == null) {
      return 1.0f;
    }
    return mDelegate.getVolumeForAd(getAdSlotName());
  }

  @Override
  public boolean isCloseAllowed() {
    // A close delay of 0 or less allows closing even before any timer has run.
    return mCloseAllowed || getCloseDelaySeconds() <= 0;
  }

  @Override
  public void setCloseAllowed() {
    cancelCloseDelay();
    mCloseAllowed = true;
    if (mCreativeAdapter != null) {
      mCreativeAdapter.onCloseAllowedChanged();
    }
  }

  @Override
  public void restartCloseDelay() {
    // Restarts only while the ad is displayed and a positive delay applies.
    if (mDisplayState != Interstitial.DisplayState.DISPLAYED_AD || getCloseDelaySeconds() <= 0) {
      return;
    }
    mCloseAllowed = false;
    startCloseDelay();
    if (mCreativeAdapter != null) {
      mCreativeAdapter.onCloseAllowedChanged();
    }
  }

  @Override
  public void pauseCloseDelayTimer() {
    // Only the first pause saves the remainder; a minimum of 1 ms keeps a delay that is already
    // due marked as paused.
    if (mCloseDelayRunnable != null && mCloseDelayRemainingMs == 0) {
      getHandler().removeCallbacks(mCloseDelayRunnable);
      mCloseDelayRemainingMs = Math.max(1, mCloseDelayEndTime - System.currentTimeMillis());
    }
  }

  @Override
  public void resumeCloseDelayTimer() {
    if (mCloseDelayRunnable != null && mCloseDelayRemainingMs > 0) {
      // Reposting sets a new end time, and clearing the remainder lets a later pause save again.
      postCloseDelay(mCloseDelayRemainingMs);
      mCloseDelayRemainingMs = 0;
    }
  }

  @Override
  public void onAdResized() {
    // NA for interstitials
  }

  @Override
  public void onAdCollapsed() {
    // NA for interstitials
  }

  //
  // Close delay
  //

  private int getCloseDelaySeconds() {
    // A line item value of 0 or more wins, so 0 disables the delay for that item; a negative value
    // or no line item uses the configured default.
    int closeDelay = (mAdResult != null && mAdResult.ad != null)
        ? mAdResult.ad.getInterstitialCloseDelay() : -1;
    return closeDelay >= 0 ? closeDelay : getConfiguration().getDefaultInterstitialCloseDelaySeconds();
  }

  @Override
  void startCloseDelay() {
    cancelCloseDelay();
    mCloseDelayRunnable = new Runnable() {
      @Override
      public void run() {
        mCloseDelayRunnable = null;
        setCloseAllowed();
      }
    };
    // A 5 s delay posts after 5000 ms.
    postCloseDelay(getCloseDelaySeconds() * 1000L);
  }

  private void postCloseDelay(long delayMs) {
    mCloseDelayEndTime = System.currentTimeMillis() + delayMs;
    getHandler().postDelayed(mCloseDelayRunnable, delayMs);
  }

  @Override
  void cancelCloseDelay() {
    if (mCloseDelayRunnable != null) {
      getHandler().removeCallbacks(mCloseDelayRunnable);
      mCloseDelayRunnable = null;
    }
    // The saved remainder is cleared too, so the pause of a later delay can record its own.
    mCloseDelayRemainingMs = 0;
  }

  //
  // Timeouts
  //

  @Override
  void startCreativeLoadTimeout() {
    cancelCreativeLoadTimeout();
    // A negative per-item timeout falls back to the configuration; 0 posts no timer.
    int timeout = mAdResult.ad.getProviderTimeout();
    if (timeout < 0) {
      timeout = getConfiguration().getProviderTimeout();
    }
    // the last line item has nothing to fall back to, so it may take its time
    if (timeout > 0 && mAdResult.ad != mAdResult.lastAd) {
      // The adapter is captured so that a timer left over from an earlier line item can tell it is
      // stale.
      final CreativeAdapter creativeAdapter = mCreativeAdapter;
      mCreativeLoadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
          mCreativeLoadTimeoutRunnable = null;
          onCreativeLoadTimeout(creativeAdapter);
        }
      };
      getHandler().postDelayed(mCreativeLoadTimeoutRunnable, timeout * 1000L);
    }
  }

  private void onCreativeLoadTimeout(CreativeAdapter creativeAdapter) {
    if (creativeAdapter != mCreativeAdapter || mLoadState != Interstitial.LoadState.LOADING_AD) {
      return;
    }
    AdLog.i(LOG_TAG, "Creative load timed out.");
    getReportService().reportFailedLoadLineItem(mAdResult.ad,
        System.currentTimeMillis() - mLoadStartTime,
        AdEvent.FailedLoadLineItemCause.LoadContentTimeout, "onCreativeLoadTimeout");
    // Moves on to the next line item, which destroys the timed-out adapter first.
    loadNextCreative();
  }

  @Override
  void cancelCreativeLoadTimeout() {
    if (mCreativeLoadTimeoutRunnable != null) {
      getHandler().removeCallbacks(mCreativeLoadTimeoutRunnable);
      mCreativeLoadTimeoutRunnable = null;
    }
  }

  /**
   * How long show() waits for the ad to appear: the slot's load timeout, else the configured default.
   */
  @Override
  void startDisplayTimeout() {
    cancelDisplayTimeout();
    // The line item's load timeout applies when positive, else the default; 0 or less in both
    // posts no timer.
    int timeout = (mAdResult != null && mAdResult.ad != null) ? mAdResult.ad.getLoadTimeout() : -1;
    if (timeout <= 0) {
      timeout = getConfiguration().getDefaultInterstitialTimeoutSeconds();
    }
    if (timeout > 0) {
      mDisplayTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
          mDisplayTimeoutRunnable = null;
          if (mDisplayState == Interstitial.DisplayState.WAITING_FOR_AD
              || mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER) {
            // The Timeout cause bypasses fallback and retry in handleAdLoadFailure and goes
            // straight to the base.
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.Timeout, "timed out waiting to display the ad");
          }
        }
      };
      getHandler().postDelayed(mDisplayTimeoutRunnable, timeout * 1000L);
    }
  }

  @Override
  void cancelDisplayTimeout() {
    if (mDisplayTimeoutRunnable != null) {
      getHandler().removeCallbacks(mDisplayTimeoutRunnable);
      mDisplayTimeoutRunnable = null;
    }
  }

  /**
   * A precached ad is kept for its precache TTL (else the configured one), then discarded and loaded anew.
   */
  @Override
  void startExpiryTimeout() {
    cancelExpiryTimeout();
    // A negative TTL uses the configured one; 0 posts no timer, so the ad is kept until it is
    // shown.
    int ttl = mAdResult.ad.getPrecacheTTL();
    if (ttl < 0) {
      ttl = getConfiguration().getPrecacheTTL();
    }
    if (ttl > 0) {
      mExpiryRunnable = new Runnable() {
        @Override
        public void run() {
          mExpiryRunnable = null;
          onPrecacheExpired();
        }
      };
      getHandler().postDelayed(mExpiryRunnable, ttl * 1000L);
    }
  }

  private void onPrecacheExpired() {
    // The ad may have been shown or reset since the timer was posted.
    if (mLoadState != Interstitial.LoadState.AD_READY
        || mDisplayState != Interstitial.DisplayState.IDLE) {
      return;
    }
    AdLog.i(LOG_TAG, "Precached ad of " + getAdSlotName() + " expired, loading a new one");
    // Computed once, so the discard and restart reports carry the same precache time.
    long precacheMs = System.currentTimeMillis() - mLoadCompleteTime;
    getReportService().reportDiscardedAd(mAdResult.ad, precacheMs, AdEvent.DiscardCause.PrecacheExpired);
    getReportService().reportRestartLoadAd(mAdResult.ad, getAdSlotName(), getAdSlotType(),
        mLoadState.getJsonValue(), precacheMs);
    notifyDelegateExpiredAd();

    // loadAd returns early while AD_READY, so the state is reset before reloading.
    reset(true);
    mRestartState = AdEvent.RestartState.Loading;
    loadAd();
  }

  @Override
  void cancelExpiryTimeout() {
    if (mExpiryRunnable != null) {
      getHandler().removeCallbacks(mExpiryRunnable);
      mExpiryRunnable = null;
    }
  }

  //
  // Delegate notifications
  //

  @Override
  void notifyDelegateLoadedAd() {
    if (mDelegate != null) {
      mDelegate.onLoadedAd(getAdSlotName());
    }
  }

  @Override
  void notifyDelegateFailedToLoadAd() {
    if (mDelegate != null) {
      mDelegate.onFailedToLoadAd(getAdSlotName());
    }
  }

  @Override
  void notifyDelegateDisplayedAd() {
    if (mDelegate != null) {
      mDelegate.onDisplayedAd(getAdSlotName(), mSurfaceName);
    }
  }

  @Override
  void notifyDelegateDismissedAd() {
    if (mDelegate != null) {
      // The reward flag from the base is passed on, telling the app whether a credit was granted
      // for this display.
      mDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted, mSurfaceName);
    }
  }

  @Override
  void notifyDelegateFailedToDisplayAd(boolean retrying) {
    if (mDelegate != null) {
      mDelegate.onFailedToDisplayAd(getAdSlotName(), retrying, mSurfaceName);
    }
  }

  @Override
  void notifyDelegateFailedMemoryThreshold(String phase) {
    if (mDelegate != null) {
      mDelegate.onFailedMemoryThreshold(phase, getAdSlotName(), mSurfaceName);
    }
  }

  @Override
  void notifyDelegateSkippedAd() {
    if (mDelegate != null) {
      mDelegate.onSkippedAd(getAdSlotName());
    }
  }

  /**
   * The interstitial delegate has no expiry callback; the rewarded controller reports it.
   */
  void notifyDelegateExpiredAd() {
  }
}
