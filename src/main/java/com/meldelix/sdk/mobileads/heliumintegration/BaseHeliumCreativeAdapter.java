/*
 * Shared base for creative adapters that serve ads through the Chartboost Helium mediation SDK. A
 * subclass's load first calls initLoadAd, which destroys the previous Helium ad, records the
 * context and placement name, and subscribes to ILRD updates under that placement. The subclass
 * then creates its Helium ad and passes it to loadHeliumAd, which applies line-item targeting
 * keywords and starts the load. When an ad is cached, setRequestIdAndWinningBidInfo stores the
 * request ID, partner, line item and price. ILRD data later arrives through setIlrdInfo, which
 * notifies the delegate. The reporting getters read these two sources and return null when neither
 * has data.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import android.content.Context;
import android.text.TextUtils;

import com.chartboost.heliumsdk.ad.HeliumAd;
import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;
import com.chartboost.heliumsdk.domain.Keywords;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

public abstract class BaseHeliumCreativeAdapter extends BaseCreativeAdapter {
    private static final String LOG_TAG = BaseHeliumCreativeAdapter.class.getSimpleName();
    private static final String AD_NETWORK_TYPE_HELIUM = "Helium";
    /**
     * Put before the partner network name in getNetworkType.
     */
    protected static final String HELIUM_PREFIX = "H";
    /**
     * Keys read from the winning-bid map in setRequestIdAndWinningBidInfo.
     */
    protected static final String WINNING_BID_INFO_LINE_ITEM_ID_KEY = "line_item_id";
    protected static final String WINNING_BID_INFO_PARTNER_ID_KEY = "partner_id";
    protected static final String WINNING_BID_INFO_PRICE_KEY = "price";
    protected Context mContext;
    protected String mPlacementName;
    /**
     * Null until setIlrdInfo runs, and again after clearRevenueData; the ILRD-based getters return
     * null or fall back while it is null.
     */
    protected HeliumIlrdInfo mIlrdInfo;
    private String mNetworkRequestId;
    private String mNetworkLineItemId;
    private String mNetworkName;
    /**
     * Winning-bid price as parsed. A failed parse leaves whatever value was stored before, which
     * is null if none was.
     */
    private Double mPrice;

    /**
     * Called by destroyHeliumAd just before the Helium ad is destroyed.
     */
    abstract void clearHeliumAd();

    BaseHeliumCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService) {
        this(ad, delegate, reportService, null);
    }

    /**
     * The base receives null as its fourth argument whichever constructor is used.
     */
    BaseHeliumCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService, AdConfiguration adConfig) {
        super(ad, delegate, reportService, null, adConfig);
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
    public boolean isDirect() {
        return true;
    }

    @Override
    public void onAdVisible() {
        // unused
    }

    @Override
    public void onAdHidden() {
        // unused
    }

    @Override
    public void doExplicitClick() {
        if (AdLog.isEnabled()) {
            logDebug(LOG_TAG, "Explicit click not supported by Helium creative adapters");
        }
    }

    @Override
    public AdValidation validateAd() {
        // The Helium check runs only when the base validation passes. Otherwise it records a
        // message on the same result object when the placement name (getVic) is empty.
        AdValidation validation = super.validateAd();
        if (!validation.isValid()) {
            return validation;
        }

        if (TextUtils.isEmpty(getVic())) {
            validation.errorMessage = "Helium placement name is missing";
        }

        return validation;
    }

    @Override
    public String getNetworkRequestID() {
        return mNetworkRequestId;
    }

    /**
     * With partner name "X", a banner subclass (":BAN") yields "HX:BAN". With no name it yields
     * "Helium:BAN", or just "Helium" under the base class's empty type.
     */
    @Override
    public String getNetworkType() {
        if(getNetworkName() == null) {
            return AD_NETWORK_TYPE_HELIUM + getReportingAdType();
        }

        return new StringBuffer().append(HELIUM_PREFIX).append(getNetworkName()).append(getReportingAdType()).toString();
    }

    @Override
    public String getAdGroupId() {
        // The ILRD line item ID, when present, replaces the base class's ad group ID.
        return mIlrdInfo == null ? super.getAdGroupId() : mIlrdInfo.getLineItemId();
    }

    @Override
    public String getAdGroupName() {
        return mIlrdInfo == null ? null : mIlrdInfo.getLineItemName();
    }
    
    @Override
    public String getPrecision() {
        return mIlrdInfo == null ? null : mIlrdInfo.getPrecision();
    }

    @Override
    public String getCountry() {
        return mIlrdInfo == null ? null : mIlrdInfo.getCountry();
    }
    
    @Override
    public String getNetworkName() {
        // Give higher priority to the cached mNetworkName
        if (mNetworkName != null) {
            return mNetworkName;
        }

        return mIlrdInfo == null ? null : mIlrdInfo.getNetworkName();
    }

    @Override
    public String getNetworkLineItemId() {
        return mNetworkLineItemId;
    }

    @Override
    public Double getRevenue() {
        return mIlrdInfo == null ? null : mIlrdInfo.getAdRevenue();
    }

    @Override
    public Double getPublisherRevenue() {
        // Winning bid price divided by 1000
        if (mPrice != null) {
            return mPrice / 1000;
        }

        return null;
    }

    @Override
    public void clearRevenueData() {
        mIlrdInfo = null;
    }

    /**
     * Notifies the delegate first, then sends both the plain click report and the detailed one
     * built from the current reporting getters.
     */
    protected void onAdClick(String placementName) {
        logDebug(LOG_TAG, "Ad clicked for placement: " + placementName);

        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }

        mReportService.reportClick(mAd, null);
        // New click report.
        mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
    }

    /**
     * Init load ad by destroying old ad object and subscribing Ad info (ILRD)
     * callback Extended classes should implement abstraction by calling
     * initLoadAd and deal with Helium ad object itself
     */
    protected void initLoadAd(final Context activityContext, HeliumAd heliumAd) {
        // The previous ad is destroyed before the context and placement name are replaced.
        destroyHeliumAd(heliumAd);

        mContext = activityContext;
        mPlacementName = getPlacementName();

        // Must follow the assignment above, because the subscription is keyed by mPlacementName.
        subscribeIlrd();
        logDebug(LOG_TAG, "initLoadAd");
    }

    protected void subscribeIlrd() {
        HeliumIlrd.getInstance().subscribe(mPlacementName, this);
    }

    protected void unsubscribeIlrd() {
        HeliumIlrd.getInstance().unsubscribe(mPlacementName);
    }

    /**
     * The unsubscribe uses the same placement key as subscribeIlrd. Subclasses may override it to
     * keep receiving updates.
     */
    protected void setIlrdInfo(HeliumIlrdInfo ilrdInfo) {
        logDebug(LOG_TAG, "setIlrdInfo: " + ilrdInfo);
        mIlrdInfo = ilrdInfo;
        unsubscribeIlrd();

        /*
         * Notify mediator that we received Ad info (ILRD) and now we can do post
         * analytics about Helium ad as well as mediation logic.
         */
        if (mDelegate != null) {
            mDelegate.onReceivedIlrd();
        }
    }

    protected String getPlacementName() {
        return getVic();
    }

    protected void destroyHeliumAd(HeliumAd heliumAd) {
        if (heliumAd != null) {
            logDebug(LOG_TAG, "Destroyed an existing Helium Ad.", heliumAd);
            clearHeliumAd();
            heliumAd.destroy();
        }
    }

    /**
     * A null ad is ignored.
     */
    protected void loadHeliumAd(HeliumAd heliumAd) {
        if (heliumAd == null) {
            return;
        }

        logDebug(LOG_TAG, "loadHeliumAd:", heliumAd);

        // Only targeting parameters for the HELIUM mediator are applied. A missing keywords object
        // or a rejected pair is only logged, and the load still goes ahead.
        if (mAd != null) {
            String adProvider = MediatorType.HELIUM.toString();
            Map<String, String> targetingParams = mAd.getTargetingParams(adProvider);
            if (!targetingParams.isEmpty()) {
                Keywords keywords = heliumAd.getKeywords();
                if (keywords == null) {
                    AdLog.w(LOG_TAG, "Helium Ad keywords object was null");
                } else {
                    for (Map.Entry<String, String> entry : targetingParams.entrySet()) {
                        if (!keywords.set(entry.getKey(), entry.getValue())) {
                            AdLog.w(LOG_TAG, "Helium Ad key-value pair failed, entry: " + entry);
                        }
                    }
                }
            }
        }

        heliumAd.load();
    }

    protected String getReportingAdType() {
        return "";
    }

    protected void logDebug(String tag, String message) {
        logDebug(tag, message, null);
    }

    /**
     * With an ad, its placement name and identity hash are added so log lines from successive ad
     * objects can be told apart.
     */
    protected void logDebug(String tag, String message, HeliumAd heliumAd) {
        StringBuilder sb = new StringBuilder();
        sb.append(message);
        if (heliumAd != null) {
            sb.append(" placementName: ").append(heliumAd.getPlacementName());
            sb.append(" heliumAd hashCode: ").append(heliumAd.hashCode());
        }
        AdLog.d(tag, sb.toString());
    }

    protected void logError(String tag, String message) {
        // Before initLoadAd the placement name is null, so messages start with "null".
        AdLog.e(tag, mPlacementName + " " + message);
    }

    protected String heliumErrorToString(final ChartboostMediationAdException error) {
        // Combines the SDK's numeric error code with the exception's own text.
        return "Error code: " + error.getChartboostMediationError().getCode() + " Reason: " + error.toString();
    }

    /**
     * winningBidInfo must be non-null. A missing price makes parseDouble throw
     * NullPointerException, and a non-numeric one throws NumberFormatException; both are caught
     * and logged.
     */
    protected void setRequestIdAndWinningBidInfo(String requestId, Map<String, String> winningBidInfo) {
        mNetworkRequestId = requestId;
        mNetworkName = TextUtils.isEmpty(winningBidInfo.get(WINNING_BID_INFO_PARTNER_ID_KEY)) ? null : winningBidInfo.get(WINNING_BID_INFO_PARTNER_ID_KEY);
        mNetworkLineItemId = TextUtils.isEmpty(winningBidInfo.get(WINNING_BID_INFO_LINE_ITEM_ID_KEY)) ? null : winningBidInfo.get(WINNING_BID_INFO_LINE_ITEM_ID_KEY);

        try {
            mPrice = Double.parseDouble(winningBidInfo.get(WINNING_BID_INFO_PRICE_KEY));
        } catch (Exception e) {
            AdLog.w(LOG_TAG, String.format("Failed to parse the string %s to Double. The price could be missing from the winning bid info JSON.", winningBidInfo.get(WINNING_BID_INFO_PRICE_KEY)));
        }
    }
}
