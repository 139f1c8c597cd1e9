/*
 * Loads and shows one Google Ad Manager banner through an AdManagerAdView. loadAd saves the
 * context and, without Amazon prebid, creates the view and loads it right away with line-item
 * targeting only. With prebid, a BiddingController first calls initializeAd to create the view,
 * then loadBidsForAmazon, and finally loadAdForBidding with the won keywords merged into the
 * request. The view's listener sends load, failure and click events to the delegate and sends
 * expand and collapse events to the report service. It also stores paid-event revenue in
 * mRevenueData for the base class getters.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.amazon.MeldelixGAMAmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.BannerAdSizes;

import java.util.Locale;
import java.util.Map;

public class GAMBannerCreativeAdapter extends BaseGAMCreativeAdapter {
    private static final String LOG_TAG = GAMBannerCreativeAdapter.class.getSimpleName();
    /**
     * Saved by loadAd before any view is made; the view, the adaptive size and the prebid fetcher
     * all use it.
     */
    private Context mContext;

    private AdManagerAdView mGAMBannerView;
    private AdManagerAdRequest mGAMRequest;
    private BiddingController mBiddingController;
    /**
     * The maximum width and height choose between a medium rectangle and an adaptive banner in
     * gamBannerMediumSizeOrAdaptiveSize.
     */
    private int mMaxAdWidth;
    private int mMaxAdHeight;

    GAMBannerCreativeAdapter(final LineItem ad,
                             final CreativeAdapterDelegate delegate,
                             final AdReportService reportService,
                             final AdConfiguration adConfiguration,
                             final int maxAdWidth,
                             final int maxAdHeight) {
        super(ad, delegate, reportService, adConfiguration);
        this.mMaxAdWidth = maxAdWidth;
        this.mMaxAdHeight = maxAdHeight;
    }

    @Override
    public View getContent() {
        return mGAMBannerView;
    }

    @Override
    public String getNetworkType() {
        // Adds ":BAN" to the mediation adapter's short class name, for example "AdMobAdapter:BAN".
        // It is null while the view or its response info is absent.
        final ResponseInfo responseInfo = this.getResponseInfo();

        return responseInfo != null ? super.getNetworkType(
                responseInfo.getMediationAdapterClassName()) + ":BAN" : null;
    }

    @Override
    public String getNetworkName() {
        final ResponseInfo responseInfo = this.getResponseInfo();

        return responseInfo != null ? super.getNetworkType(
                responseInfo.getMediationAdapterClassName()) : null;
    }

    @Override
    public String getNetworkRequestID() {
        final ResponseInfo responseInfo = this.getResponseInfo();

        return responseInfo != null ? responseInfo.getResponseId() : null;
    }

    @Override
    public Long getBannerAdSize() {
        // Null until the view exists and has an ad size.
        if (mGAMBannerView != null && mGAMBannerView.getAdSize() != null) {
            return BannerAdSizes.convertAdSizeToLong(mGAMBannerView.getAdSize().getWidth(),
                    mGAMBannerView.getAdSize().getHeight());
        } else {
            return null;
        }
    }

    @Override
    public void loadAd(final Context activityContext) {
        AdLog.d(LOG_TAG, "loadAd");
        mContext = activityContext;

        // A new controller is made for each load, so its loading flag and won keywords start
        // fresh.
        if (MeldelixAdsManager.isAmazonPrebidEnabled()) {
            mBiddingController = new BiddingController(this);
            mBiddingController.loadBids();
        } else {
            internalLoadAd();
        }
    }

    private void internalLoadAd() {
        AdLog.d(LOG_TAG, "internalLoadAd");
        initializeGAMBannerView();
        // A null keyword map means the request carries only line item targeting and the consent
        // extras.
        mGAMRequest = this.createGAMRequest(null);
        mGAMBannerView.loadAd(mGAMRequest);
    }

    private void initializeGAMBannerView() {
        AdLog.d(LOG_TAG, "initializeGAMBannerView");
        // Repeated loads create a new view each time, so the previous one is destroyed first.
        if (mGAMBannerView != null) {
            mGAMBannerView.destroy();
        }

        mGAMBannerView = new AdManagerAdView(mContext);
        // The delegate receives the view before its sizes, ad unit id and listener are set.
        this.mDelegate.onCreatedView(mGAMBannerView, this);

        // Use the GAM specific AdSize here
        mGAMBannerView.setAdSizes(gamBannerMediumSizeOrAdaptiveSize(), AdSize.BANNER);
        mGAMBannerView.setAdUnitId(this.mContent.getVic());
        mGAMBannerView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AdLog.d(LOG_TAG, "onAdLoaded");
                // The paid listener is attached only after a load succeeds. Any Throwable thrown
                // while attaching it is logged, so onLoadedAd is still sent.
                try {
                    mGAMBannerView.setOnPaidEventListener((revenueData) -> {
                        // Stored before the delegate is notified, so getRevenue and getPrecision
                        // already see this value when onReceivedIlrd runs.
                        mRevenueData = revenueData;
                        final ResponseInfo responseInfo = getResponseInfo();
                        final String adNetworkName =
                                responseInfo != null ? responseInfo.getMediationAdapterClassName() : "";
                        AdLog.i(LOG_TAG, String.format(Locale.getDefault(),
                                "Paid event of value %d microcents in currency %s of precision %s%n "
                                + "occurred for ad unit %s from ad network %s.",
                                revenueData.getValueMicros(),
                                revenueData.getCurrencyCode(),
                                revenueData.getPrecisionType(),
                                mGAMBannerView.getAdUnitId(),
                                adNetworkName));
                        if (mDelegate != null) {
                            mDelegate.onReceivedIlrd();
                        }
                    });
                } catch (Throwable error) {
                    AdLog.e(LOG_TAG, "Failed to invoke setOnPaidEventListener, e=" + error.getMessage());
                }

                if (mDelegate != null) {
                    mDelegate.onLoadedAd(GAMBannerCreativeAdapter.this);
                }
            }

            @Override
            public void onAdFailedToLoad(final LoadAdError error) {
                // The error's message is passed on to the delegate, while the numeric code is only
                // logged.
                AdLog.e(LOG_TAG, "onAdFailedToLoad, error code = " + error.getCode());

                // we cannot create GAM Ad,
                // so delegate to failing to load the ad
                if (mDelegate != null) {
                    mDelegate.onFailedToLoadAd(GAMBannerCreativeAdapter.this,
                            error.getMessage());
                }
            }

            @Override
            public void onAdOpened() {
                AdLog.d(LOG_TAG, "onAdOpened");
                // Report banner expand details
                mReportService.reportBannerExpandDetails(
                        mAd,
                        getNetworkRequestID(),
                        getNetworkType(),
                        getAdGroupId()
                );
            }

            @Override
            public void onAdClicked() {
                // The outer class must be named here; an unqualified call would call this listener
                // method again instead of the adapter's.
                GAMBannerCreativeAdapter.this.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                AdLog.d(LOG_TAG, "onAdClosed");
                // Report banner collapse details
                mReportService.reportBannerCollapseDetails(
                        mAd,
                        getNetworkRequestID(),
                        getNetworkType(),
                        getAdGroupId()
                );
            }
        });
    }

    @Override
    public void showAd(final AdContainer container) {
        AdLog.d(LOG_TAG, "showAd");

        // The container is stored even when no view exists, but nothing is shown then.
        mContainer = container;

        if (mGAMBannerView != null) {
            mContainer.showAd(mGAMBannerView);
        }
    }

    @Override
    public void onReusedAd(final LineItem ad) {
        // If we are able to reuse the ad, we simply need to reload ad. Note "mGAMBannerView" is not
        // expected to be null if the ad is being reused. This is just another defensive check.
        AdLog.d(LOG_TAG, "onReusedAd");
        // Loading again into the same view keeps the listener from initializeGAMBannerView
        // attached, so it also reports the reloaded ad.
        if (mGAMBannerView != null) {
            final AdManagerAdRequest request = new AdManagerAdRequest.Builder().build();
            mGAMBannerView.loadAd(request);
        }
    }

    @Override
    public void destroyAd() {
        AdLog.d(LOG_TAG, "destroyAd");

        if (mGAMBannerView != null) {
            mGAMBannerView.destroy();
            mGAMBannerView = null;
            // Revenue is cleared together with the view, so getRevenue returns null once the ad is
            // destroyed.
            mRevenueData = null;
        }

        super.destroyAd();
    }


    @Override
    public void initializeAd() {
        // BiddingController calls this before requesting bids, so the view exists by the time
        // loadAdForBidding runs.
        initializeGAMBannerView();
    }

    @Override
    public void loadBidsForAmazon(final MeldelixGAMAmazonPrebidFetcher.FetcherCallback callback) {
        // Load the prebid data; the callback receives the resulting keywords
        final MeldelixGAMAmazonPrebidFetcher prebidFetcher =
                new MeldelixGAMAmazonPrebidFetcher(this.getAdSlotType(),
                        this.getVic(),
                        this.getRequestId(),
                        mContext);
        // The callback passes the fetched keywords to BiddingController.loadAdIfReady, which
        // starts loadAdForBidding at most once.
        prebidFetcher.performPrebidAdLoad(callback);
    }

    @Override
    public void loadAdForBidding(final Map<String, String> loadedPrebidKeywords) {
        if (mDelegate == null) {
            AdLog.e(LOG_TAG, "loadAdForConcurrentBidding, mDelegate is null");
            return;
        }

        // The view is null if destroyAd ran while bids were loading; the load is then dropped.
        if (mGAMBannerView == null) {
            AdLog.e(LOG_TAG, "loadAdForConcurrentBidding, mGAMBannerView is null");
            return;
        }

        // createGAMRequest merges the won prebid keywords with line item targeting, and the line
        // item wins on a shared key.
        final AdManagerAdRequest googleAdManagerRequest =
                createGAMRequest(loadedPrebidKeywords);

        mGAMRequest = googleAdManagerRequest;

        mGAMBannerView.loadAd(googleAdManagerRequest);
    }


    /**
     * Uses a medium rectangle when the max ad size is the medium banner size,
     * otherwise an anchored adaptive banner size.
     * The default banner size 320x50 is set alongside it
     * to avoid Yield Group targeting being filtered out.
     *
     * @return banner ad size set for GAM network
     */
    private AdSize gamBannerMediumSizeOrAdaptiveSize() {
        AdSize size;

        // Both dimensions must match exactly; any other pair, including a matching width alone,
        // uses an adaptive banner whose width is mMaxAdWidth.
        if (mMaxAdWidth == BannerAdSizes.MEDIUM_WIDTH && mMaxAdHeight == BannerAdSizes.MEDIUM_HEIGHT) {
            size = AdSize.MEDIUM_RECTANGLE;
        } else {
            // this will effectively show adaptive banners
            size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, mMaxAdWidth);
        }

        AdLog.d(LOG_TAG,
                "Setting banner ad size to " + size
                        + " with default banner ad size 320x50 to avoid "
                        + "Yield Group targeting being filtered out.");

        return size;
    }

    /**
     * Null-safe source of response data for the network name, type and request id getters.
     */
    private ResponseInfo getResponseInfo() {
        if (mGAMBannerView != null) {
            return mGAMBannerView.getResponseInfo();
        } else {
            return null;
        }
    }
}
