/*
 * Wraps one MoPubView banner so the ad layer can load, show, reuse and release it, relaying banner
 * listener events to the CreativeAdapterDelegate and click, expand and collapse events to the
 * AdReportService. loadAd takes one of three routes: concurrent bidding through a
 * ConcurrentBiddingController built around this adapter, a NimbusAdLoader found by class name, or
 * a plain load. The latter two build a fresh view through initializeMoPubBannerView, while
 * loadAdForConcurrentBidding only loads into a view that already exists. The reporting getters
 * read impression data from whichever view is current.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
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
 * The Meldelix Ads SDK CreativeAdapter implementation for MoPub banner ads. This
 * adapter is responsible for serving MoPub banner ads and reporting events
 * back to the delegate.
 * 
 */
public class MoPubBannerCreativeAdapter extends BaseMoPubCreativeAdapter implements MoPubView.BannerAdListener {

	private static final String LOG_TAG = MoPubBannerCreativeAdapter.class.getSimpleName();

	private MoPubView mMoPubBannerView;
	/**
	 * Derived once in the constructor from maxAdHeight via MoPubAdSize.valueOf, then applied to
	 * each new view and reused by onReusedAd.
	 */
	private MoPubView.MoPubAdSize mMaxMoPubAdSize;
	/**
	 * Copied from the view on each successful load, so it stays 0 until the first onBannerLoaded.
	 */
	private int mRotationInterval = 0;
	/**
	 * Saved by loadAd because view creation and loadBidsForRadx read this field instead of taking
	 * a context argument.
	 */
	private Context mContext;
	/**
	 * Created only on the bidding route; while it is null, loadAdForRadx does nothing.
	 */
	private ConcurrentBiddingController mConcurrentBiddingController;

	MoPubBannerCreativeAdapter(LineItem ad,
			  				   CreativeAdapterDelegate delegate,
			  				   AdReportService adReportService,
							   AdTargetingParameters adTargetingParameters,
			         		   int maxAdWidth,
			         		   int maxAdHeight) {
		super(ad, delegate, adReportService, adTargetingParameters);
		mMaxMoPubAdSize = MoPubView.MoPubAdSize.valueOf(maxAdHeight);
	}

	@Override
	public View getContent() {
		return mMoPubBannerView;
	}

	@Override
	public void cancelLoadAd() {
		if (mMoPubBannerView != null) {
			mMoPubBannerView.cancelLoadAd();
		}
	}

	@Override
	public void resetCancelFlag() {
		if (mMoPubBannerView != null) {
			mMoPubBannerView.resetCancelFlag();
		}
	}

	@Override
	public void loadAd(Context context) {
		// Stored before branching, since every route below ends up reading mContext.
		mContext = context;

		// Bidding takes precedence: when either bidding flag is true, isNimbusEnabled is never
		// checked and no view is created here.
		if (RadxHelper.isRadxEnabled() || MeldelixAdsManager.isAmazonPrebidEnabled()) {
			mConcurrentBiddingController = new ConcurrentBiddingController(context, this);
			mConcurrentBiddingController.loadBids();
		} else if (MeldelixAdsManager.isNimbusEnabled) {
		    // The view has to exist first because the loader receives it as an argument.
		    initializeMoPubBannerView();
            try {
                // The loader class is looked up by name at runtime; any exception, such as
                // ClassNotFoundException or a failed cast, is logged and reported to the delegate
                // as an INTERNAL_ERROR load failure.
                NimbusAdLoader nimbusAdLoader = (NimbusAdLoader) Class.forName("com.mopub.MeldelixNimbusAdLoader").newInstance();
                nimbusAdLoader.loadBannerAd(context, mMoPubBannerView);
            } catch (Exception e) {
                AdLog.e(LOG_TAG, "Nimbus banner dynamic price loadAd error message = " + e.getMessage());
                mDelegate.onFailedToLoadAd(this, MoPubErrorCode.INTERNAL_ERROR.name());
            }
        } else {
			internalLoadAd();
		}
	}

	private void internalLoadAd() {
		initializeMoPubBannerView();
		mMoPubBannerView.loadAd();
	}

	/**
	 * Destroys any previous view before creating the next, and announces the new view to the
	 * delegate before configuring it with this listener, the line item's ad unit id, the stored
	 * size and the targeting keywords.
	 */
	private void initializeMoPubBannerView() {
		if (mMoPubBannerView != null) {
			mMoPubBannerView.destroy();
		}

		mMoPubBannerView = new MoPubView(mContext);
		mDelegate.onCreatedView(mMoPubBannerView, this);

		mMoPubBannerView.setBannerAdListener(this);
		mMoPubBannerView.setAdUnitId(mContent.getVic());
		// With auto-refresh off, every new load has to be started by this adapter.
		mMoPubBannerView.setAutorefreshEnabled(false);
		mMoPubBannerView.setAdSize(mMaxMoPubAdSize);
		mMoPubBannerView.setKeywords(getZadeTargetingKeywords());
	}

	@Override
	public void initializeAd() {
		initializeMoPubBannerView();
	}

	@Override
	public void destroyAd() {
		if (mMoPubBannerView != null) {
			mMoPubBannerView.destroy();
			// The listener is detached and the field nulled, so no further callbacks reach this
			// adapter and cancelLoadAd, resetCancelFlag, showAd and onReusedAd become no-ops.
			mMoPubBannerView.setBannerAdListener(null);
			mMoPubBannerView = null;
		}
		super.destroyAd();
	}

	@Override
	public void showAd(AdContainer adContainer) {
		// Use the specified AdContainer to display the banner ad.
		mContainer = adContainer;
		if (mMoPubBannerView != null) {
			mContainer.showAd(mMoPubBannerView);
			// With no view, the container is still stored but nothing is shown and onAdVisible is
			// not called.
			onAdVisible();
		}
	}

	public int getRotationInterval() {
		return mRotationInterval;
	}

	@Override
	public void onReusedAd(LineItem ad) {
		AdLog.i(LOG_TAG, "onReusedAd");
		if (mMoPubBannerView != null) {
			// Reloads into the existing view with the stored size instead of building a new one,
			// so the view's current keywords carry over.
			mMoPubBannerView.loadAd(mMaxMoPubAdSize);
		}
	}

	/*
	 * MoPub banner listener.
	 */

	@Override
	public void onBannerClicked(MoPubView banner) {
		AdLog.i(LOG_TAG, "onBannerClicked");
		if (mDelegate != null) {
			mDelegate.onClickedAd(this);
		}
		// Both click reports run even when the delegate is null; the detailed report reads request
		// id, class name and group id from the current view.
		mReportService.reportClick(mAd, null);
		mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
	}

	@Override
	public void onBannerCollapsed(MoPubView banner) {
		AdLog.d(LOG_TAG, "onBannerCollapsed");
		mReportService.reportBannerCollapseDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
	}

	@Override
	public void onBannerExpanded(MoPubView banner) {
		AdLog.d(LOG_TAG, "onBannerExpanded");
		mReportService.reportBannerExpandDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
	}

	@Override
	public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
		AdLog.e(LOG_TAG, "onBannerFailed, error code = " + errorCode);
		if (mDelegate != null) {
			mDelegate.onFailedToLoadAd(this, errorCode.name());
		}
	}

	@Override
	public void onBannerLoaded(MoPubView banner) {
		AdLog.i(LOG_TAG, "onBannerLoaded");
		// getRotationInterval returns this value until the next load replaces it.
		mRotationInterval = banner.getRefreshInterval();
		mDelegate.onLoadedAd(this);
	}

	@Override
	public String getNetworkRequestID() {
		return mMoPubBannerView.getRequestID();
	}

	@Override
	public String getNetworkType() {
		return mMoPubBannerView.getBaseAdClassName();
	}

	@Override
	public String getAdGroupId() {
		// TextUtils.isEmpty treats null and "" alike, so an empty id from the impression data
		// falls through to the view's own id, just as a missing one does.
		String groupId = getAdGroupIdFromImpData();

		// Fall back to the view's ad group id when the impression data has none
		if (TextUtils.isEmpty(groupId)) {
			groupId = mMoPubBannerView.getAdGroupId();
		}

		return groupId;
	}

	private String getAdGroupIdFromImpData() {
		ImpressionData mImpressionData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
		return mImpressionData != null ? mImpressionData.getAdGroupId() : null;
	}

	@Override
	public Double getRevenue() {
		// Each of these getters reads the impression data again through reflection on every call
		// and returns null when there is no response or no impression data.
		ImpressionData impressionData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
		return impressionData != null ? impressionData.getPublisherRevenue() : null;
	}

	@Override
	public String getAdGroupName() {
		ImpressionData impressionData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
		return impressionData != null ? impressionData.getAdGroupName() : null;
	}

	@Override
	public String getPrecision() {
		ImpressionData impressionData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
		return impressionData != null ? impressionData.getPrecision() : null;
	}

	@Override
	public String getCountry() {
		ImpressionData impressionData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
		return impressionData != null ? impressionData.getCountry() : null;
	}

	@Override
	public String getNetworkName() {
		ImpressionData impressionData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
		return impressionData != null ? impressionData.getNetworkName() : null;
	}

	@Override
	public String getAdUnitFormat() {
		ImpressionData impressionData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
		return impressionData != null ? impressionData.getAdUnitFormat() : null;
	}

	@Override
	public Object getAdObject() {
		return mMoPubBannerView;
	}

	@Override
	public String getKeywords() {
		String keywords = null;
		if (mMoPubBannerView != null) {
			keywords = mMoPubBannerView.getKeywords();
		}

		return keywords;
	}

	@Override
	public boolean loadBidsForRadx() {
		// Depends on the context stored by loadAd, so it is only meaningful after loadAd has run.
		return RadxHelper.fetchRadxBids(mContext, this);
	}

	@Override
	public void loadBidsForAmazon(MeldelixMoPubAmazonPrebidFetcher.FetcherCallback callback) {
		// Builds a new fetcher on every call from this adapter's slot type, ad unit id and request
		// id.
		MeldelixMoPubAmazonPrebidFetcher meldelixMoPubAmazonPrebidFetcher = new MeldelixMoPubAmazonPrebidFetcher(getAdSlotType(), getVic(), getRequestId());
		meldelixMoPubAmazonPrebidFetcher.performPrebidAdLoad(callback);
	}

	@Override
	public void loadAdForRadx(boolean isPartnerIncluded) {
	    if (mConcurrentBiddingController != null) {
	        // Does nothing unless loadAd took the bidding route and created the controller.
	        mConcurrentBiddingController.loadAdIfReady(null);
        }
	}

	@Override
	public void loadAdForConcurrentBidding(String keywords) {
	    if (mDelegate == null) {
            AdLog.e(LOG_TAG, "loadAdForConcurrentBidding, mDelegate is null");
            return;
        }

        // Both guards only log before returning, so in those cases the delegate gets neither a
        // loaded nor a failed callback.
        if (mMoPubBannerView == null){
            AdLog.e(LOG_TAG, "loadAdForConcurrentBidding, mMoPubBannerView is null");
            return;
        }

	    // Non-empty bid keywords are joined onto the view's current keywords with
	    // MoPubUtils.joinKeywords; an empty string loads with the keywords already set.
	    if (!keywords.isEmpty()) {
            String keywordWithLocalExtras = MoPubUtils.joinKeywords(mMoPubBannerView.getKeywords(), keywords);
            mMoPubBannerView.setKeywords(keywordWithLocalExtras);
        }
        mMoPubBannerView.loadAd();
	}
}
