/*
 * Coordinates Radx and Amazon prebids before loading a MoPub ad. loadBids resets state, counts the
 * enabled networks and then asks the delegate for bids. Each result enters loadAdIfReady and
 * lowers the pending count, and the ad loads when the count reaches zero. With more than one
 * network, a main-looper timer also forces a load after the timeout. loadAd lets only the first of
 * these triggers through, and each loaded-bid or failure event is tracked before the delegate
 * loads the ad.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.content.Context;
import android.os.Handler;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.MeldelixAdsTracker;
import com.meldelix.sdk.mobileads.amazon.MeldelixMoPubAmazonPrebidFetcher;

import java.util.ArrayList;
import java.util.List;

public class ConcurrentBiddingController {
  private static final String AMAZON = "amazon";
  private static final String AMAZON_SLOT_KEY = "amznslots:";
  private static final String RADX = "radx";
  private static final String RADX_BID_PRICE_KEY = "hb_pb:";
  /**
   * Delay in milliseconds before the timer forces a load when several networks bid at once.
   */
  private static final long DEFAULT_TIMEOUT_MS = 1200L;

  private static final String FAILURE_CAUSE_TIMEOUT = "timeout";
  private static final String FAILURE_CAUSE_NO_BIDS = "no_bids";

  private volatile boolean areMultiBiddingNetworksEnabled;
  /**
   * Number of enabled networks whose result has not arrived yet.
   */
  private volatile int mPrebidsCounter = 0;
  private volatile boolean isLoadingAd;
  private volatile List<String> mLoadedPrebidKeywords;
  private Runnable mLoadAdRunnable = null;
  private ConcurrentBiddingControllerDelegate mDelegate;
  private Context mContext;

  private String mActiveBiddingNetworks;
  private long mLoadBidsStartTimeMs;
  private long mTimeoutMs;

  public ConcurrentBiddingController(Context context, ConcurrentBiddingControllerDelegate delegate) {
    mContext = context;
    mDelegate = delegate;
    isLoadingAd = false;
    mTimeoutMs = DEFAULT_TIMEOUT_MS;
  }

  public ConcurrentBiddingController(Context context, ConcurrentBiddingControllerDelegate delegate, long timeoutMs) {
    this(context, delegate);
    mTimeoutMs = timeoutMs;
  }

  long getTimeoutMs() {
    return mTimeoutMs;
  }

  /**
   * Request partner bids and load this ad after receiving all bids.
   */
  public void loadBids() {
    // With neither network enabled, nothing is initialized and no load is triggered here.
    if (!RadxHelper.isRadxEnabled() && !MeldelixAdsManager.isAmazonPrebidEnabled()) {
      return;
    }

    // Must run before requesting bids, because it resets the counter, the keyword list and the
    // loading flag that the callbacks use.
    initialize();

    if (RadxHelper.isRadxEnabled()) {
      loadBidsForRadx();
    }

    if (MeldelixAdsManager.isAmazonPrebidEnabled()) {
      loadBidsForAmazon();
    }
  }

  /**
   * Example: with both networks enabled the counter starts at 2. An Amazon result lowers it to 1,
   * and a Radx result lowers it to 0, which calls loadAd(false).
   */
  public synchronized void loadAdIfReady(String prebidKeywords) {
    // Results that arrive after a load has started, including after a timeout, are dropped.
    if (isLoadingAd) {
      return;
    }

    // Adding prebidKeywords to mLoadedPrebidKeywords is thread safe
    // since mPrebidsCounter is updated in a critical section
    if (!MoPubUtils.isEmpty(prebidKeywords)) {
      mLoadedPrebidKeywords.add(prebidKeywords);
    }

    mPrebidsCounter--;
    if (mPrebidsCounter == 0) {
      loadAd(false);
    }
  }

  private void initialize() {
    mDelegate.initializeAd();

    List<String> activeNetworks = new ArrayList<>();
    mLoadedPrebidKeywords = new ArrayList<>();
    mLoadBidsStartTimeMs = System.currentTimeMillis();
    mPrebidsCounter = 0;
    isLoadingAd = false;

    if (RadxHelper.isRadxEnabled()) {
      mPrebidsCounter++;
      activeNetworks.add(RADX);
    }

    if (MeldelixAdsManager.isAmazonPrebidEnabled()) {
      mPrebidsCounter++;
      activeNetworks.add(AMAZON);
    }

    mActiveBiddingNetworks = MoPubUtils.joinKeywords(activeNetworks);
    // The timeout and the load-bids tracking apply only with two or more networks. A single
    // network loads only once its result arrives.
    areMultiBiddingNetworksEnabled = mPrebidsCounter > 1;

    if (areMultiBiddingNetworksEnabled) {
      scheduleAdLoad();
      MeldelixAdsTracker.trackCCBLoadBids(mDelegate.getAdSlotTypeString(), mDelegate.getZadeImpressionId(), mActiveBiddingNetworks);
    }
  }

  private void loadBidsForRadx() {
    // False means no Radx request was made, so a null result is counted right away.
    if (!mDelegate.loadBidsForRadx()) {
      loadAdIfReady(null);
    }
  }

  private void loadBidsForAmazon() {
    mDelegate.loadBidsForAmazon(new MeldelixMoPubAmazonPrebidFetcher.FetcherCallback() {
      @Override
      public void onResult(String prebidKeywords) {
        loadAdIfReady(prebidKeywords);
      }
    });
  }

  private void reportEventsBeforeLoadingAd(boolean didTimeout, String prebidKeywords) {
    // Events are tracked only in the multi-network case, which matches the start event sent in
    // initialize.
    if (!areMultiBiddingNetworksEnabled) {
      return;
    }

    // Milliseconds elapsed since initialize recorded the start time.
    long timeDeltaMs = System.currentTimeMillis() - mLoadBidsStartTimeMs;
    String taxonomyKeywords = keywordsForTaxonomy(prebidKeywords);

    // Any extracted bid keyword counts as loaded bids. Otherwise the failure is tracked as a
    // timeout or as no bids.
    if (!MoPubUtils.isEmpty(taxonomyKeywords)) {
      MeldelixAdsTracker.trackCCBLoadedBids(
              taxonomyKeywords,
              mDelegate.getAdSlotTypeString(),
              mDelegate.getZadeImpressionId(),
              timeDeltaMs,
              mActiveBiddingNetworks);
    } else {
      MeldelixAdsTracker.trackCCBFailedLoadBids(
              mDelegate.getAdSlotTypeString(),
              mDelegate.getZadeImpressionId(),
              timeDeltaMs,
              getFailureCause(didTimeout));
    }
  }

  /**
   * The Amazon pair comes from the collected prebid keywords, and the Radx price pair comes from
   * the delegate's own keywords.
   */
  private String keywordsForTaxonomy(String prebidKeywords) {
    List<String> keywords = new ArrayList<>();

    String amazonKeyword = MoPubUtils.extractKeywordPairFromString(
            prebidKeywords, AMAZON_SLOT_KEY);

    if (!MoPubUtils.isEmpty(amazonKeyword)) {
      keywords.add(amazonKeyword);
    }

    String radxKeyword = MoPubUtils.extractKeywordPairFromString(
            mDelegate.getKeywords(), RADX_BID_PRICE_KEY);

    if (!MoPubUtils.isEmpty(radxKeyword)) {
      keywords.add(radxKeyword);
    }

    return MoPubUtils.joinKeywords(keywords);
  }

  private void loadAd(boolean didTimeout) {
    // Checking and setting the flag under the lock lets only the first of the timer or the final
    // result load the ad.
    synchronized (this) {
      if (isLoadingAd) {
        return;
      }

      isLoadingAd = true;
    }

    // Joins all keyword strings collected so far. After a timeout this may hold only some of the
    // networks.
    String prebidKeywords = MoPubUtils.joinKeywords(mLoadedPrebidKeywords);

    reportEventsBeforeLoadingAd(didTimeout, prebidKeywords);
    mDelegate.loadAdForConcurrentBidding(prebidKeywords);
  }

  private void scheduleAdLoad() {
    // The handler is bound to the main looper, so the timeout load runs on the main thread.
    Handler handler = new Handler(mContext.getMainLooper());

    if (mLoadAdRunnable != null) {
      handler.removeCallbacks(mLoadAdRunnable);
      mLoadAdRunnable = null;
    }

    mLoadAdRunnable = new Runnable() {
      @Override
      public void run() {
        loadAd(true);
      }
    };

    // loadAd(true) marks this path as a timeout for failure reporting.
    handler.postDelayed(mLoadAdRunnable, mTimeoutMs);
  }

  private String getFailureCause(boolean didTimeout) {
    return didTimeout ? FAILURE_CAUSE_TIMEOUT : FAILURE_CAUSE_NO_BIDS;
  }
}
