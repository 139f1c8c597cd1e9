/*
 * Base adapter for MoPub-backed ads that also acts as the delegate for
 * ConcurrentBiddingController. It adds a check that the creative's vic value, used as the MoPub ad
 * unit id, is present. It builds targeting keywords by joining the line item's MoPub targeting
 * keywords with ILRD bucket keywords for the slot type. Most bidding hooks are no-ops or return
 * defaults for subclasses to override. Configuration getters read mAdConfiguration and return null
 * or 0 when it is absent.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.MeldelixMoPubILRDBucket;
import com.meldelix.sdk.mobileads.amazon.MeldelixMoPubAmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.thirdpartytargeting.ThirdPartyTargeting;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

/**
 * Subclass of BaseCreativeAdapter for MoPub integrated ads
 */
public abstract class BaseMoPubCreativeAdapter extends BaseCreativeAdapter implements ConcurrentBiddingControllerDelegate {

  private static final String LOG_TAG = BaseMoPubCreativeAdapter.class.getSimpleName();
  private static final String AD_NETWORK_TYPE_MOPUB = "MoPub";
  /**
   * Fully qualified class name kept as a string for subclasses to use.
   */
  protected final String mNimbusDynamicPriceClass = "com.mopub.MeldelixNimbusAdLoader";

  /**
   * Create a bridge adapter to integrate MoPub ads
   * @param adToLoad LineItem ad
   * @param delegate Adapter delegate
   * @param reportService Ad report service (for reporting impression and click back to Meldelix)
   * @param trackingParams Targeting parameters
   */
  BaseMoPubCreativeAdapter(
      LineItem adToLoad,
      CreativeAdapterDelegate delegate,
      AdReportService reportService,
      AdTargetingParameters trackingParams) {
    super(adToLoad, delegate, reportService, null);
  }

  BaseMoPubCreativeAdapter(
          LineItem adToLoad,
          CreativeAdapterDelegate delegate,
          AdReportService reportService,
          AdTargetingParameters trackingParams,
          AdConfiguration adConfiguration) {
    super(adToLoad, delegate, reportService, null, adConfiguration);
  }

  @Override
  public boolean isSafeToReuse() {
    return true;
  }

  @Override
  public boolean isSafeToRotate() {
    return true;
  }

  @Override
  public void doExplicitClick() {
    if (AdLog.isEnabled()) {
      AdLog.i(LOG_TAG, "Explicit click not supported by MoPub creative adapters");
    }
  }

  @Override
  public AdValidation validateAd() {
    // Base validation runs first, and its failure is returned unchanged.
    AdValidation adValidation = super.validateAd();
    if (!adValidation.isValid()) {
      return adValidation;
    }

    String mopubAdUnitId = mContent.getVic();
    // TextUtils.isEmpty treats both null and "" as a missing ad unit id.
    if (adValidation.isValid() && TextUtils.isEmpty(mopubAdUnitId)) {
      adValidation.errorMessage = "mopub ad unit id is missing";
    }

    return adValidation;
  }

  /**
   * Returns null when there is no third-party targeting or no MoPub item. Otherwise it joins the
   * item's keywords with the bucket keywords through MoPubUtils.joinKeywords.
   */
  protected String getZadeTargetingKeywords() {
    ThirdPartyTargeting thirdPartyTargeting = mAd.getThirdPartyTargeting();
    if (thirdPartyTargeting == null) {
      return null;
    }

    MoPubTargetingItem mopubTargetingItem = thirdPartyTargeting.get(MediatorType.MOPUB.toString(), MoPubTargetingItem.class);
    if (mopubTargetingItem == null) {
      return null;
    }

    String keywords = mopubTargetingItem.getKeywords();
    String ilrdBucketKeywords = getMeldelixILRDBucketKeywords();
    return MoPubUtils.joinKeywords(keywords, ilrdBucketKeywords);
  }

  /**
   * Returns null when bucketing is disabled or when the slot type is not Banner, Interstitial or
   * Rewarded.
   */
  protected String getMeldelixILRDBucketKeywords() {
    if (MeldelixAdsManager.isILRDBucketingEnabled()) {
      MeldelixMoPubILRDBucket ilrdBucket = MeldelixAdsManager.getMeldelixMoPubILRDBucket();
      switch (getAdSlotType()) {
        case Banner:
          return ilrdBucket.getBannerKeywords();
        case Interstitial:
          return ilrdBucket.getInterstitialKeywords();
        case Rewarded:
          return ilrdBucket.getRewardedKeywords();
      }
    }
    return null;
  }

  /**
   * ConcurrentBiddingController calls this first in its initialize step, so subclasses can reset
   * per-load state here.
   */
  @Override
  public void initializeAd() {
  }

  // ConcurrentBiddingController Delegate
  @Override
  public void loadBidsForAmazon(MeldelixMoPubAmazonPrebidFetcher.FetcherCallback callback) {}

  @Override
  public boolean loadBidsForRadx() {
    // Returning false makes the controller count Radx as finished at once, through
    // loadAdIfReady(null).
    return false;
  }

  @Override
  public void loadAdForConcurrentBidding(String keywords) {}

  @Override
  public String getAdSlotTypeString() {
    // The slot type's key string, which the controller passes to its tracking calls.
    return mAd.getAdSlotType().getKey();
  }

  @Override
  public String getZadeImpressionId() {
    return mAd.getImpressionId();
  }

  public void loadAdForRadx(boolean isAuc) {
  }

  public String getPlayerId() {
    // This and the following configuration getters return null, or 0 for ints, when no
    // configuration was supplied.
    return mAdConfiguration == null ? null : mAdConfiguration.getPlayerId();
  }

  public int getSnid() {
    return mAdConfiguration == null ? 0 : mAdConfiguration.getSnid();
  }

  public String getZid() {
    return mAdConfiguration == null ? null : mAdConfiguration.getZid();
  }

  public String getAppId() {
    return mAdConfiguration == null ? null : mAdConfiguration.getAppId();
  }

  public int getClientId() {
    return mAdConfiguration == null ? 0 :  mAdConfiguration.getClientId();
  }

  public String getAdGroupId() {
    return "";
  }

  public String getNetworkType() {
    return AD_NETWORK_TYPE_MOPUB;
  }

  public Object getAdObject() {
    return null;
  }

  public String getCreativeId() {
    return null;
  }

  public void onAdVisible() {

  }

  public void onAdHidden() {

  }

  public boolean isDirect() {
    return true;
  }

  public String getKeywords() {
    return null;
  }

  /**
   * Builds the map from getKeywords(), which returns null here unless a subclass overrides it.
   */
  public Map getKeywordsMap(boolean isAuc) {
    return MoPubUtils.convertMoPubKeywordsToMap(getKeywords());
  }

}
