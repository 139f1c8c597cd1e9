/*
 * Default behaviour shared by creative adapters for one line item. It chooses the content to show,
 * routes clicks and close requests through the delegate, and answers the mediation and revenue
 * queries from the line item and ad configuration. The constructor sets mDelegate and mAd before
 * choosing content, because selectAdContent reads mAd. Clicks are always reported to
 * mReportService, but click and close callbacks go through mDelegate and stop once destroyAd
 * clears it. createCustomData gathers the identifier getters into a Base64 JSON string, and
 * subclasses can override its hook methods to add fields.
 */
package com.meldelix.sdk.mobileads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseCreativeAdapter implements CreativeAdapter {

    private static final String AD_NETWORK_TYPE_MELDELIX = "Meldelix";
    private static final String AD_NETWORK_TYPE_MELDELIX_BANNER = "MeldelixBanner";
    private static final String AD_NETWORK_TYPE_MELDELIX_INTERSTITIAL = "MeldelixInterstitial";
    private static final String AD_NETWORK_TYPE_MELDELIX_PRESTITIAL = "MeldelixPrestitial";
    private static final String AD_NETWORK_TYPE_MELDELIX_REWARDED = "MeldelixRewarded";
    private static final String PUBLISHER_DEFINED = "publisher_defined";

    public static final String SN_ID = "snid";
    public static final String ZID = "zid";
    public static final String APP_ID = "appId";
    public static final String CLIENT_ID = "clientId";
    public static final String PLAYER_ID = "playerId";
    public static final String IMPRESSION_ID = "impressionId";
    public static final String LINE_ITEM_ID = "lineItemId";
    public static final String AD_SLOT_NAME = "adSlotName";
    public static final String SURFACE_NAME = "surfaceName";
    public static final String CREATIVE_ID = "creativeId";
    private static final String LOG_TAG = BaseCreativeAdapter.class.getSimpleName();

    protected final AdReportService mReportService;
    protected final AdContent mContent;

    protected LineItem mAd;
    /**
     * Only onCloseAllowedChanged reads this here; while it is null, changes to whether the ad may
     * be closed are ignored.
     */
    protected AdContainer mContainer;
    protected CreativeAdapterDelegate mDelegate;

    protected final AdConfiguration mAdConfiguration ;

    //Values for creativeAdapter add-on data
    public static final String AD_UNIT_ID = "adUnitId";
    public static final String SN_ID_DIVIDER = ":";
    public static final String EMPTY_STRING = "";

    public static final String BAN_ADSLOT_REPORTING = ":BAN";
    public static final String I12_ADSLOT_REPORTING = ":I12";
    public static final String RWD_ADSLOT_REPORTING = ":RWD";

    interface ProviderRequestResult {
        String SUCCESS = "success";
        String COMMUNICATION_ERROR = "communication_error";
        String INVALID_RESPONSE = "invalid_response";
        String UNAVAILABLE_INVENTORY = "unavailable_inventory";
    }

    /**
     * Passes null content, so the full constructor picks the content with selectAdContent.
     */
    protected BaseCreativeAdapter(final LineItem ad, final CreativeAdapterDelegate delegate, final AdReportService reportService) {
        this(ad, delegate, reportService, (AdContent)null);
    }

    protected BaseCreativeAdapter(final LineItem ad, final CreativeAdapterDelegate delegate, final AdReportService reportService, final AdContent content) {
        this(ad, delegate, reportService, content, null);
    }

    /**
     * Null content means the line item's first displayable content is chosen. Because this happens
     * inside the constructor, an override of selectAdContent runs before the subclass's own fields
     * are initialised.
     */
    protected BaseCreativeAdapter(final LineItem ad, final CreativeAdapterDelegate delegate, final AdReportService reportService, final AdContent content, final AdConfiguration adConfiguration) {
        mDelegate = delegate;
        mAd = ad;
        if(content == null) {
            mContent = selectAdContent();
        } else {
            mContent = content;
        }
        mReportService = reportService;
        mAdConfiguration = adConfiguration;
    }

    CreativeAdapterDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * The redirect URL is opened only when a delegate exists, the delegate does not handle the
     * click as a full-screen ad, and the URL is non-empty. With a delegate, onClickedAd fires in
     * every case. The click is reported even without a delegate, for example after destroyAd.
     */
    protected void doClick() {
        final String clickUrl = mAd.getRedirectURL();
        if(mDelegate != null) {
            if(!mDelegate.openFullscreenAd()) {
                if (TextUtils.isEmpty(clickUrl) == false) {
                    mDelegate.openURL(clickUrl);
                }
            }

            mDelegate.onClickedAd(this);
        }

        mReportService.reportClick(mAd, clickUrl);
    }

    @Override
    public AdContent getAdContent() {
        return mContent;
    }

    /**
     * Returns the first content in list order whose class is CONTENT or THIRDPARTY, skipping every
     * other class. It returns null when none matches, which validateAd then reports as an error.
     */
    protected AdContent selectAdContent() {
        for (final AdContent content : mAd.getAdContents()) {
            final AdContent.ContentClass contentClass = content.getContentClass();
            if (AdContent.ContentClass.CONTENT.equals(contentClass) || AdContent.ContentClass.THIRDPARTY.equals(contentClass)) {
                return content;
            }
        }

        return null;
    }

    // normal implementation should override this and avoid this call
    @Override
    public void showDirectAd(final String adUnitId) {

    }

    /**
     * Needs both a container and a delegate; if either is missing, the close button is left as it
     * is.
     */
    @Override
    public void onCloseAllowedChanged() {
        if(mContainer != null && mDelegate != null) {
            if (mDelegate.isCloseAllowed()) {
                mContainer.showCloseButton();
            } else {
                mContainer.hideCloseButton();
            }
        }
    }

    @Override
    public void requestClose() {
        if(mDelegate != null) {
            mDelegate.onCreativeAdapterRequestClose(this);
        }
    }

    /**
     * Once the delegate is dropped, doClick's callbacks, requestClose and onCloseAllowedChanged
     * all do nothing.
     */
    @Override
    public void destroyAd() {
        mDelegate = null;
    }

    /**
     * Each of the three texts comes from the line item's localization map. It falls back to an
     * English default when the map is null, the key is absent or the mapped value is null; an
     * empty string from the map is kept. The positive button runs stopListener and the negative
     * button runs resumeListener.
     */
    protected static AlertDialog getConfirmDismissDialog(Context context,
                                                         LineItem ad,
                                                         DialogInterface.OnClickListener stopListener,
                                                         DialogInterface.OnClickListener resumeListener) {

        Map<String, String> watchToEarnLocalizationMap = ad.getWatchToEarnLocalizationMap();
        String confirmDismissMessage = null;
        String confirmDismissStopButton = null;
        String confirmDismissResumeButton = null;

        if (watchToEarnLocalizationMap != null && watchToEarnLocalizationMap.containsKey("confirmDismissMessage")) {
            confirmDismissMessage = watchToEarnLocalizationMap.get("confirmDismissMessage");
        }
        if (confirmDismissMessage == null){
            confirmDismissMessage = "Are you sure you want to exit? You won't get the reward.";
        }

        if (watchToEarnLocalizationMap != null && watchToEarnLocalizationMap.containsKey("confirmDismissStopButton")) {
            confirmDismissStopButton = watchToEarnLocalizationMap.get("confirmDismissStopButton");
        }
        if (confirmDismissStopButton == null) {
            confirmDismissStopButton = "Yes";
        }

        if (watchToEarnLocalizationMap != null && watchToEarnLocalizationMap.containsKey("confirmDismissResumeButton")) {
            confirmDismissResumeButton = watchToEarnLocalizationMap.get("confirmDismissResumeButton");
        }
        if (confirmDismissResumeButton == null) {
            confirmDismissResumeButton = "No";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(confirmDismissMessage);
        builder.setPositiveButton(confirmDismissStopButton, stopListener);
        builder.setNegativeButton(confirmDismissResumeButton, resumeListener);
        return builder.create();
    }

    /**
     * Only missing content sets an error message; otherwise the AdValidation is returned as
     * constructed.
     */
    @Override
    public AdValidation validateAd() {
        final AdValidation adValidation = new AdValidation();
        if(mContent == null) {
            adValidation.errorMessage = "ad response had no content";
        }
        return adValidation;
    }

    @Override
    public void showToast(String text, int duration) {
    }

    /**
     * Both network ids reuse getCreativeId, so they are null whenever the creative id is not
     * positive.
     */
    @Override
    public String getNetworkRequestID() {
        return getCreativeId();
    }

    @Override
    public String getNetworkLineItemId() {
        return getCreativeId();
    }

    /**
     * Prestitial gets its own type name here but shares "Interstitial" in getAdUnitFormat. Slot
     * types outside the four cases fall back to the plain network name.
     */
    @Override
    public String getNetworkType() {
        switch (mAd.getAdSlotType()) {
            case Banner: return AD_NETWORK_TYPE_MELDELIX_BANNER;
            case Interstitial: return AD_NETWORK_TYPE_MELDELIX_INTERSTITIAL;
            case Prestitial: return AD_NETWORK_TYPE_MELDELIX_PRESTITIAL;
            case Rewarded: return AD_NETWORK_TYPE_MELDELIX_REWARDED;
        }
        return AD_NETWORK_TYPE_MELDELIX;
    }

    @Override
    public String getNetworkName() {
        return AD_NETWORK_TYPE_MELDELIX;
    }

    @Override
    public String getAdGroupId() {
        return Long.toString(mAd.getLineItemId());
    }

    /**
     * Gives revenue for a single impression: a CPM of 2.5 yields 0.0025. The 1000.0 literal keeps
     * the fraction even if the CPM is an integer type.
     */
    @Override
    public Double getRevenue() {
        // CPM is per thousand impressions
        return  (mAd.getCPM()) / 1000.0 ;
    }

    @Override
    public Double getPublisherRevenue() {
        return getRevenue();
    }

    @Override
    public String getAdGroupName() {
        return mAd.getAdSlotName();
    }

    /**
     * Uses the country code of the device's default locale, which is an empty string when that
     * locale has no country.
     */
    @Override
    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    @Override
    public String getPrecision() {
        return PUBLISHER_DEFINED;
    }

    /**
     * Banner and any slot type not listed yield null.
     */
    @Override
    public String getAdUnitFormat() {
        switch (mAd.getAdSlotType()) {
            case Interstitial:
            case Prestitial:
                return "Interstitial";
            case Rewarded:
                return "Rewarded Video";
            case Banner:
            default:
                return null;
        }
    }

    /**
     * Null when there is no line item or the id is zero or negative; an id of 42 becomes "42".
     */
    @Override
    public String getCreativeId() {
        if(mAd != null && mAd.getCreativeId() > 0) {
            return String.valueOf(mAd.getCreativeId());
        } else {
            return null;
        }
    }

    /**
     * mContent is read without a null check. It is null when selection found no content, the case
     * validateAd reports.
     */
    @Override
    public int getWidth() {
        return mContent.getWidth();
    }

    @Override
    public int getHeight() {
        return mContent.getHeight();
    }

    public String getVic() {
        return mContent.getVic();
    }

    public String getRequestId() {
        return mAd.getRequestId();
    }

    public LineItem.AdSlotType getAdSlotType() {
        return mAd.getAdSlotType();
    }

    /**
     * The configuration getters return 0 or "" when no configuration was passed, and the string
     * getters turn a null value into "". This gives createCustomData a value for every key.
     */
    public int getSnid() {
        if (mAdConfiguration == null) {
            return 0;
        } else {
            return mAdConfiguration.getSnid();
        }
    }

    public String getZid() {
        if (mAdConfiguration == null) {
            return "";
        } else {
            return sanitizeString(mAdConfiguration.getZid());
        }
    }

    public String getAppId() {
        if (mAdConfiguration == null) {
            return "";
        } else {
            return sanitizeString(mAdConfiguration.getAppId());
        }
    }

    public int getClientId() {
        if (mAdConfiguration == null) {
            return 0;
        } else {
            return mAdConfiguration.getClientId();
        }
    }

    public String getPlayerId() {
        if (mAdConfiguration == null) {
            return "";
        } else {
            return sanitizeString(mAdConfiguration.getPlayerId());
        }
    }

    /**
     * The line-item getters likewise return "" or 0 when there is no line item, and map a null
     * string to "".
     */
    public String getImpressionId() {
        if (mAd == null) {
            return "";
        } else {
            return sanitizeString(mAd.getImpressionId());
        }
    }

    public String getAdSlotName() {
        if (mAd == null) {
            return "";
        } else {
            return sanitizeString(mAd.getAdSlotName());
        }
    }

    public long getLineItemId() {
        if (mAd == null) {
            return 0;
        } else {
            return mAd.getLineItemId();
        }
    }

    /**
     * Keeps every string key present in the custom data, since org.json's put with a null value
     * removes the key instead of storing it.
     */
    protected String sanitizeString(String input) {
        if(input != null) {
            return input;
        }
        return "";
    }

    /**
     * Builds a JSON object of configuration and line-item identifiers plus the surface name, and
     * lets addCreativeId and addAdUnitId add fields. It then Base64-encodes the UTF-8 text with no
     * line breaks. Any exception, including one thrown by an overriding hook, is logged and null
     * is returned.
     */
    protected String createCustomData(String surfaceName) {
        try {
            JSONObject data = new JSONObject();
            data.put(APP_ID, getAppId()); //1
            data.put(CLIENT_ID, getClientId());  //2
            data.put(SN_ID, getSnid());  //3
            data.put(ZID, getZid()); //4
            data.put(AD_SLOT_NAME, getAdSlotName());  //5
            data.put(LINE_ITEM_ID, getLineItemId());  //6
            addCreativeId(data);
            data.put(IMPRESSION_ID, getImpressionId());
            data.put(SURFACE_NAME, sanitizeString(surfaceName));

            addAdUnitId(data);

            String itemDataString = data.toString();
            return Base64.encodeToString(itemDataString.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Failed to build custom data for Rewarded Ads " + getVic(), e);
        }
        return null;
    }

    /**
     * Add creative ID to the custom data JSON.
     */
    protected void addCreativeId(JSONObject customDataJson) throws Exception{
        // Unlike getCreativeId, this stores the raw id even when it is zero or negative, and
        // stores 0 when there is no line item.
        customDataJson.put(CREATIVE_ID, mAd == null ? 0 : mAd.getCreativeId());
    }

    /**
     * Add ad unit ID to the custom data JSON.
     * This function is overridden by sub-classes.
     */
    protected void addAdUnitId(JSONObject customDataJson) throws Exception{
    }

    /**
     * The defaults here and below are: not reusable, not translucent, rotation allowed, no banner
     * size, no content view and not direct. Adapters that behave differently override them.
     */
    @Override
    public boolean isSafeToReuse() {
        return false;
    }

    @Override
    public void onReusedAd(final LineItem availableReusableLineItem) {
    }

    @Override
    public boolean isAdTranslucent() {
        return false;
    }

    @Override
    public void onCallerActivityPause() {

    }

    @Override
    public void onCallerActivityResume() {

    }

    @Override
    public boolean isSafeToRotate() {
        return true;
    }

    @Override
    public Long getBannerAdSize() {
        return null;
    }

    @Override
    public View getContent() {
        return null;
    }

    @Override
    public void clearRevenueData() {
        // Nothing to be cleared
    }

    @Override
    public boolean isDirect() {
        return false;
    }
}
