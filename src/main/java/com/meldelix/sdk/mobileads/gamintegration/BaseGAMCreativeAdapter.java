/*
 * Abstract base for Google Ad Manager creative adapters. createGAMRequest merges caller keywords
 * with the line item's GAM targeting and adds a non-personalized-ads extra when consent is
 * refused. Subclasses store paid-event data in mRevenueData, which getRevenue and getPrecision
 * turn into a unit amount and a precision label. The BiddingControllerDelegate hooks are empty
 * here, so only subclasses that override them take part in header bidding. onAdClicked sends a
 * click to both the adapter delegate and the report service.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.amazon.MeldelixGAMAmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseGAMCreativeAdapter extends BaseCreativeAdapter
        implements BiddingControllerDelegate {
    /**
     * Number of micros in one currency unit; getRevenue divides AdValue micros by it.
     */
    public static final int ONE_MILLION = 1000000;
    private static final String LOG_TAG = BaseGAMCreativeAdapter.class.getSimpleName();

    private static final String NON_PERSONALIZED_ADS_KEY = "npa";
    private static final String NON_PERSONALIZED_ADS_ENABLED = "1";

    private AdManagerAdRequest mGAMRequest;
    /**
     * Written by subclasses when a paid event arrives and read by getRevenue and getPrecision;
     * null means no revenue is known yet.
     */
    protected AdValue mRevenueData = null;

    BaseGAMCreativeAdapter(final LineItem ad,
                           final CreativeAdapterDelegate delegate,
                           final AdReportService reportService) {
        super(ad, delegate, reportService, null);
    }

    BaseGAMCreativeAdapter(final LineItem ad,
                           final CreativeAdapterDelegate delegate,
                           final AdReportService reportService,
                           final AdConfiguration adConfiguration) {
        super(ad, delegate, reportService, null, adConfiguration);
    }

    @Override
    public void initializeAd() {
        // Override me
    }

    @Override
    public void loadBidsForAmazon(final MeldelixGAMAmazonPrebidFetcher.FetcherCallback callback) {
        // Override me
    }

    @Override
    public void loadAdForBidding(final Map<String, String> loadedPrebidKeywords) {
        // Override me
    }

    /**
     * Keywords go in first and the line item's GAM targeting second, so a shared key takes the
     * line item's value: {"k":"a"} plus line item {"k":"b"} sends "k"="b". A null or empty map
     * adds only the line item targeting.
     */
    public AdManagerAdRequest createGAMRequest(final Map<String, String> gamKeywords) {
        final Map<String, String> targeting = new HashMap<>();
        if (gamKeywords != null && !gamKeywords.isEmpty()) {
            targeting.putAll(gamKeywords);
        }

        if (this.mAd != null) {
            targeting.putAll(this.mAd.getTargetingParams(MediatorType.GAM.toString()));
        }

        final AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();

        if (!targeting.isEmpty()) {
            for (final Map.Entry<String, String> kv : targeting.entrySet()) {
                builder.addCustomTargeting(kv.getKey(), kv.getValue());
            }
        }

        // Force the non-personalized flag on if privacy consent was refused.
        forwardGDPRConsent(builder);
        // The built request is also kept in mGAMRequest.
        mGAMRequest = builder.build();

        return mGAMRequest;
    }

    @Override
    public boolean isDirect() {
        return true;
    }


    @Override
    public void onAdVisible() {
    }

    @Override
    public void onAdHidden() {
    }

    @Override
    public void doExplicitClick() {
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Explicit click not supported by GAM creative adapters");
        }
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
    public AdValidation validateAd() {
        // An invalid result from the superclass is returned unchanged; otherwise only errorMessage
        // on that same object is set when the ad unit id is empty.
        final AdValidation returnValue = super.validateAd();

        if (!returnValue.isValid()) {
            return returnValue;
        }

        if (TextUtils.isEmpty(this.getVic())) {
            returnValue.errorMessage = "GAM ad unit id is missing";
        }

        return returnValue;
    }

    @Override
    public String getNetworkLineItemId() {
        return this.getAdGroupId();
    }

    /**
     * Returns the last dot-separated segment, so "com.google.ads.mediation.admob.AdMobAdapter"
     * gives "AdMobAdapter". A null name gives "". A name made only of dots splits into an empty
     * array and is returned whole.
     */
    public String getNetworkType(final String className) {
        if (className == null) {
            return "";
        }

        final String[] parts = className.split("\\."); // split by '.'
        if (parts.length > 0) {
            return parts[parts.length - 1];
        } else {
            return className;
        }
    }

    @Override
    public Double getRevenue() {
        final AdValue revenueData = this.getRevenueData();
        if (revenueData != null) {
            // The cast to double comes before the division to avoid integer division: 2500 micros
            // gives 0.0025 rather than 0.
            return (double) revenueData.getValueMicros() / ONE_MILLION;
        } else {
            return null;
        }
    }

    @Override
    public String getPrecision() {
        final AdValue revenueData = this.getRevenueData();
        if (revenueData == null) {
            return null;
        }
        // Maps the GMA precision constant to this SDK's label. A null result means no paid event
        // yet, and an empty string means an unrecognised precision value.
        switch (revenueData.getPrecisionType()) {
            case AdValue.PrecisionType.UNKNOWN:
                return RevenuePrecisionType.PRECISION_UNKNOWN.getPrecisionType();
            case AdValue.PrecisionType.ESTIMATED:
                return RevenuePrecisionType.PRECISION_ESTIMATED.getPrecisionType();
            case AdValue.PrecisionType.PUBLISHER_PROVIDED:
                return RevenuePrecisionType.PRECISION_PUBLISHER_PROVIDED.getPrecisionType();
            case AdValue.PrecisionType.PRECISE:
                return RevenuePrecisionType.PRECISION_PRECISE.getPrecisionType();
            default:
                return "";
        }
    }

    @Override
    public void clearRevenueData() {
        // After this, getRevenue and getPrecision return null until the next paid event sets
        // mRevenueData.
        mRevenueData = null;
    }

    public Map<String, String> buildGAMKeywords(final String loadedPrebidKeywords) {
        return GAMUtils.convertGAMKeywordsToMap(loadedPrebidKeywords);
    }

    public AdValue getRevenueData() {
        return mRevenueData;
    }

    /**
     * forward GDPR Consent to google ad manager
     * only if privacy consent status is No.
     */
    private void forwardGDPRConsent(final AdManagerAdRequest.Builder builder) {
        // Only an explicit No adds the AdMob extras bundle with npa=1. Every other status leaves
        // the request without it.
        if (PrivacyConsent.getInstance().getStatus() == PrivacyConsent.Status.No) {
            final Bundle extras = new Bundle();
            extras.putString(NON_PERSONALIZED_ADS_KEY, NON_PERSONALIZED_ADS_ENABLED);

            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
    }

    protected void onAdClicked() {
        // The delegate is told first; the click and its details (request id, network type, ad
        // group) are then reported, each step skipped when its receiver is null.
        AdLog.d(LOG_TAG, "onAdClicked");

        if (this.mDelegate != null) {
            this.mDelegate.onClickedAd(this);
        }

        if (mReportService != null) {
            mReportService.reportClick(this.mAd, null);
            mReportService.reportClickDetails(this.mAd, this.getNetworkRequestID(),
                    this.getNetworkType(), this.getAdGroupId());
        }
    }

    /**
     * String labels that getPrecision returns for each GMA precision type.
     */
    public enum RevenuePrecisionType {
        PRECISION_UNKNOWN("unknown"),
        PRECISION_ESTIMATED("estimated"),
        PRECISION_PUBLISHER_PROVIDED("publisher_provided"),
        PRECISION_PRECISE("precise");

        private final String precisionType;

        RevenuePrecisionType(final String precisionType) {
            this.precisionType = precisionType;
        }

        public String getPrecisionType() {
            return precisionType;
        }
    }
}
