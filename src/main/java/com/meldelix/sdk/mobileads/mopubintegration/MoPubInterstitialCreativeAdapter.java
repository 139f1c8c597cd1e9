/*
 * Wraps a MoPubInterstitial so the ad layer can load it, show it on request and release it,
 * relaying its listener events to the CreativeAdapterDelegate and its clicks to the
 * AdReportService. Loading follows the same three routes as the banner adapter: concurrent bidding
 * via a ConcurrentBiddingController, a NimbusAdLoader found by class name, or a direct load.
 * mIsPresenting links showDirectAd to the failure callback and decides whether a failure counts as
 * a load failure or a display failure. Unlike the banner, the id, keyword and impression-data
 * getters all check for a missing interstitial first.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.network.ImpressionData;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.amazon.MeldelixMoPubAmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * The Meldelix Ads SDK CreativeAdapter implementation for MoPub interstitial ads.
 * This adapter is responsible for serving MoPub interstitial ads and reporting
 * events back to the delegate.
 * 
 */
public class MoPubInterstitialCreativeAdapter extends BaseMoPubCreativeAdapter implements MoPubInterstitial.InterstitialAdListener {

	private static final String LOG_TAG = MoPubInterstitialCreativeAdapter.class.getSimpleName();

	/**
	 * volatile, so a replacement or nulling made on one thread is visible to others; most readers
	 * still test for null because destroyAd clears it.
	 */
	private volatile MoPubInterstitial mMoPubInterstitial;
	/**
	 * Set only by showDirectAd and cleared by onInterstitialDismissed or by a failure reported
	 * while presenting.
	 */
	private boolean mIsPresenting = false;

	/**
	 * Saved by loadAd and cast to Activity when the interstitial is built, so loadAd must receive
	 * an Activity or a ClassCastException follows.
	 */
	private Context mContext;
	private ConcurrentBiddingController mConcurrentBiddingController;

	MoPubInterstitialCreativeAdapter(LineItem ad,
  								     CreativeAdapterDelegate delegate,
  								     AdReportService adReportService,
									 AdTargetingParameters adTargetingParameters) {
		super(ad, delegate, adReportService, adTargetingParameters);
	}

	@Override
	public void cancelLoadAd() {
		if (mMoPubInterstitial != null) {
			mMoPubInterstitial.cancelLoadAd();
		}
	}

	@Override
	public void resetCancelFlag() {
		if (mMoPubInterstitial != null) {
			mMoPubInterstitial.resetCancelFlag();
		}
	}

	@Override
	public void loadAd(Context context) {
		mContext = context;

		// When both kinds of flag are on, bidding wins over isNimbusEnabled, and no interstitial
		// is created on that route here.
		if (RadxHelper.isRadxEnabled() || MeldelixAdsManager.isAmazonPrebidEnabled()) {
			mConcurrentBiddingController = new ConcurrentBiddingController(context, this);
			mConcurrentBiddingController.loadBids();
		} else if (MeldelixAdsManager.isNimbusEnabled) {
			initializeMoPubInterstitial();
			try {
				// The loader is found by class name at runtime; any exception, such as a missing
				// class or a failed cast, becomes an INTERNAL_ERROR load failure for the delegate.
				NimbusAdLoader nimbusAdLoader = (NimbusAdLoader) Class.forName("com.mopub.MeldelixNimbusAdLoader").newInstance();
				nimbusAdLoader.loadInterstitialAd(context, mMoPubInterstitial);
			} catch (Exception e) {
				AdLog.e(LOG_TAG, "Nimbus interstitial dynamic price loadAd error message = " + e.getMessage());
				mDelegate.onFailedToLoadAd(this, MoPubErrorCode.INTERNAL_ERROR.name());
			}
		} else {
			internalLoadAd();
		}

	}

	private void internalLoadAd() {
		initializeMoPubInterstitial();
		mMoPubInterstitial.load();
	}

	private void initializeMoPubInterstitial() {
		// Destroys any previous interstitial, then binds a new one to the line item's ad unit id
		// with this adapter as listener and the targeting keywords attached.
		if (mMoPubInterstitial != null) {
			mMoPubInterstitial.destroy();
		}

		mMoPubInterstitial = new MoPubInterstitial((Activity) mContext, mContent.getVic());
		mMoPubInterstitial.setInterstitialAdListener(this);
		mMoPubInterstitial.setKeywords(getZadeTargetingKeywords());
	}

	@Override
	public void initializeAd() {
		initializeMoPubInterstitial();
	}

	@Override
	public void destroyAd() {
		if (mMoPubInterstitial != null) {
			mMoPubInterstitial.destroy();
			// Nulling the field lets the null checks in the getters, cancelLoadAd, resetCancelFlag
			// and showDirectAd treat the adapter as having no ad.
			mMoPubInterstitial = null;
		}
		super.destroyAd();
	}

	/*
	 * Marks the interstitial as presenting so that a later failure is reported
	 * as a display failure rather than a load failure.
	 */
	@Override
	public void showDirectAd(String adUnitId) {
		if (mMoPubInterstitial != null) {
			// The flag is raised before show() so that a failure reported during that call is
			// already classed as a display failure.
			mIsPresenting = true;
			mMoPubInterstitial.show();
		}
	}

	/*
	 * MoPub ad listener.
	 */

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		AdLog.d(LOG_TAG, "onInterstitialClicked");
		if (mDelegate != null) {
			mDelegate.onClickedAd(this);
		}
		// Both click reports run whether or not a delegate is set.
		mReportService.reportClick(mAd, null);
		mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		AdLog.d(LOG_TAG, "onInterstitialDismissed");
		mDelegate.onDirectAdClosed(this);
		// Clearing the flag after the close callback makes a later failure count as a load failure
		// again.
		mIsPresenting = false;
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		AdLog.e(LOG_TAG, "onInterstitialFailed, error code = " + errorCode);
		// Example: after showDirectAd, a failure goes to onFailedToDisplayDirectAd and resets the
		// flag, so the next failure, for instance from a reload, goes to onFailedToLoadAd with the
		// error code's name.
		if (mIsPresenting) {
			mDelegate.onFailedToDisplayDirectAd(this);
			mIsPresenting = false;
		} else {
			mDelegate.onFailedToLoadAd(this, errorCode.name());
		}
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		AdLog.i(LOG_TAG, "onInterstitialLoaded");
		mDelegate.onLoadedAd(this);
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
		AdLog.d(LOG_TAG, "onInterstitialShown");
		mDelegate.onDisplayedDirectAd(this);
	}

	@Override
	public String getNetworkRequestID() {
		// Without an interstitial the request id is an empty string, while getNetworkType returns
		// null.
		return mMoPubInterstitial != null ? mMoPubInterstitial.getRequestID() : "";
	}

	@Override
	public String getNetworkType() {
		return mMoPubInterstitial != null ? mMoPubInterstitial.getBaseAdClassName() : null;
	}

	@Override
	public String getAdGroupId() {
		// An empty or null id from the impression data falls back to the interstitial's own id, or
		// to an empty string when there is no interstitial.
		String groupId = getAdGroupIdFromImpData();
		if (!TextUtils.isEmpty(groupId)) {
			return groupId;
		}
		return mMoPubInterstitial != null ? mMoPubInterstitial.getAdGroupId() : "";
	}

	private String getAdGroupIdFromImpData() {
		ImpressionData mImpressionData = getImpressionData();
		return mImpressionData != null ? mImpressionData.getAdGroupId() : null;
	}

	private ImpressionData getImpressionData() {
		// Shared null check for all impression-data getters; each call repeats the reflective
		// read.
		return mMoPubInterstitial != null ? MoPubAdHelper.getImpressionData(mMoPubInterstitial) : null;
	}

	@Override
	public Double getRevenue() {
		ImpressionData impressionData = getImpressionData();
		return impressionData != null ? impressionData.getPublisherRevenue() : null;
	}

	@Override
	public String getAdGroupName() {
		ImpressionData impressionData = getImpressionData();
		return impressionData != null ? impressionData.getAdGroupName() : null;
	}

	@Override
	public String getPrecision() {
		ImpressionData impressionData = getImpressionData();
		return impressionData != null ? impressionData.getPrecision() : null;
	}

	@Override
	public String getCountry() {
		ImpressionData impressionData = getImpressionData();
		return impressionData != null ? impressionData.getCountry() : null;
	}

	@Override
	public String getNetworkName() {
		ImpressionData impressionData = getImpressionData();
		return impressionData != null ? impressionData.getNetworkName() : null;
	}

	@Override
	public String getAdUnitFormat() {
		ImpressionData impressionData = getImpressionData();
		return impressionData != null ? impressionData.getAdUnitFormat() : null;
	}

	@Override
	public Object getAdObject() {
		return mMoPubInterstitial;
	}

	@Override
	public String getKeywords() {
		return mMoPubInterstitial != null ? mMoPubInterstitial.getKeywords() : null;
	}

	@Override
	public boolean loadBidsForRadx() {
		// Relies on the context stored by loadAd.
		return RadxHelper.fetchRadxBids(mContext, this);
	}

	@Override
	public void loadBidsForAmazon(MeldelixMoPubAmazonPrebidFetcher.FetcherCallback callback) {
		MeldelixMoPubAmazonPrebidFetcher meldelixMoPubAmazonPrebidFetcher = new MeldelixMoPubAmazonPrebidFetcher(getAdSlotType(), getVic(), getRequestId());
		meldelixMoPubAmazonPrebidFetcher.performPrebidAdLoad(callback);
	}

	@Override
	public void loadAdForRadx(boolean isPartnerIncluded) {
	    if (mConcurrentBiddingController != null) {
			// A no-op unless loadAd took the bidding route.
			mConcurrentBiddingController.loadAdIfReady(null);
		}
	}

	@Override
	public void loadAdForConcurrentBidding(String keywords) {
		// These guards only log, so the delegate gets no callback when they stop the load.
		if (mDelegate == null) {
			AdLog.e(LOG_TAG, "loadAdForConcurrentBidding, mDelegate is null");
			return;
		}

		if (mMoPubInterstitial == null){
			AdLog.e(LOG_TAG, "loadAdForConcurrentBidding, mMoPubInterstitial is null");
			return;
		}

		// Non-empty bid keywords are appended to the interstitial's current keywords with
		// MoPubUtils.joinKeywords before loading; an empty string loads with the keywords set at
		// initialization.
		if (!keywords.isEmpty()) {
			String keywordWithLocalExtras = MoPubUtils.joinKeywords(mMoPubInterstitial.getKeywords(), keywords);
			mMoPubInterstitial.setKeywords(keywordWithLocalExtras);
		}
		mMoPubInterstitial.load();
	}

	@Override
	public void showAd(AdContainer adContainer) {

	}
}
