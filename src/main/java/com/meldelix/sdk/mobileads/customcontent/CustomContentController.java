/*
 * Drives custom content loading for one ad slot. loadCustomContent asks the remote service to
 * select ads under the controller's request id, and onSelectAdsComplete turns the first returned
 * slot result into CustomContent objects, one per line item that passes validation. The delegate
 * receives either that list or a failure cause. Every outcome is also sent to the report service
 * with the time elapsed since the load started. CustomContent calls back into trackAndHandleClick
 * to open a click URL and tell the delegate whether opening it worked.
 */
package com.meldelix.sdk.mobileads.customcontent;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.BaseAdSlotController;
import com.meldelix.sdk.mobileads.SelectAdsListener;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.util.URLRedirect;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The CustomContentController loads custom content for an ad slot and handles clicks on it.
 */
public class CustomContentController extends BaseAdSlotController implements SelectAdsListener {
    public final static String LOG_TAG = CustomContentController.class.getSimpleName();
    private String mRequestId;
    private CustomContentDelegate mDelegate;

    public CustomContentController(Activity activityContext, CustomContentControllerParameters parameters) {
        super(activityContext, parameters);
        AdLog.m(LOG_TAG, "contructor called " + getAdSlotName() + " ", getActivityContext());
        // The request id is created once here and reused for every later load, because
        // getAndUpdateRequestId only generates an id while the field is null.
        getAndUpdateRequestId();
        this.mDelegate = parameters.delegate;
    }

    /**
     * loadCustomContent starts a select ads call for this slot; the results arrive in
     * onSelectAdsComplete.
     */
    public void loadCustomContent() {
        // Requests only this slot, capped at the configured maximum number of custom content line
        // items.
        getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), mRequestId, getLocalTargetingParameters(),
                getConfiguration().getMaxCustomContentLineItems(), this);
        mLoadStartTime = System.currentTimeMillis();

        getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId, false,  null);
    }

    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> adSlotResults) {
        // An empty result list fails with NoSelectAdsResult before any line item is inspected.
        if (adSlotResults.isEmpty()) {
            mDelegate.onFailedLoadCustomContent(getAdSlotName(), AdEvent.FailedLoadAdCause.NoSelectAdsResult.causeString);

            getReportService().reportFailedLoadAd(getAdSlotName(), null, getAdSlotType(), false,
                    (System.currentTimeMillis() - mLoadStartTime), AdEvent.FailedLoadAdCause.NoSelectAdsResult, null, mCreativesAttempted,
                    AdEvent.DisplayState.Waiting, AdEvent.RestartState.Never, mLastProviderError);
            return;
        }

        AdSlotResult adSlotResult = adSlotResults.get(0);
        ArrayList<CustomContent> customContentList = new ArrayList<>();

        int order = 0;
        AdEvent.FailedLoadAdCause failureCause = null;
        // A result whose request id differs from the callback's is dropped, with no delegate
        // callback and no report.
        if (!TextUtils.equals(requestId, adSlotResult.requestId)) {
            return;
        } else {
            if (adSlotResult.serverUnfulfilledBitmask != null) {
                // we've got an unfulfilled ad slot.
                failureCause = AdEvent.FailedLoadAdCause.Unfulfilled;
            } else {
                // Invalid items are reported and skipped without advancing order, so order counts
                // only the kept items. For the sequence valid, invalid, valid, the line item load
                // reports use orders 0, 1, 1, and order ends at 2.
                for (LineItem lineItem : adSlotResult.ads) {
                    getReportService().reportLoadLineItem(lineItem, mLoadStartTime, order);

                    if (!validateAdModel(lineItem).isValid()) {
                        failureCause = AdEvent.FailedLoadAdCause.InvalidSelectAdsResult;
                        getReportService().reportFailedLoadLineItem(getAdSlotName(), requestId, lineItem, 0,
                                AdEvent.FailedLoadLineItemCause.InvalidLineItem, "Line Item failed validation");
                        continue;
                    }

                    CustomContent customContent = new CustomContent(this, adSlotResult, lineItem);
                    customContentList.add(customContent);
                    order++;
                }
            }
        }

        if (customContentList.isEmpty()) {
            // no viable lineitems, report the failure
            if (failureCause == null) {
                failureCause = AdEvent.FailedLoadAdCause.InvalidSelectAdsResult;
            }
            mDelegate.onFailedLoadCustomContent(getAdSlotName(), failureCause.causeString);

            getReportService().reportFailedLoadAd(getAdSlotName(), null, getAdSlotType(), false,
                    (System.currentTimeMillis() - mLoadStartTime), failureCause, null, mCreativesAttempted,
                    AdEvent.DisplayState.Waiting, AdEvent.RestartState.Never, mLastProviderError);
        } else {
            // deliver customContentList to the delegate
            mDelegate.onLoadedCustomContent(customContentList, getAdSlotName());

            // At this point order equals the number of CustomContent objects delivered to the
            // delegate.
            getReportService().reportLoadedAd(adSlotResult.ad, false, false,
                    (System.currentTimeMillis() - mLoadStartTime), 0,
                    order, AdEvent.DisplayState.Waiting, AdEvent.RestartState.Never);
        }
    }

    /**
     * Generates a random UUID only on the first call; later calls return the same id.
     */
    protected String getAndUpdateRequestId() {
        if (mRequestId == null) {
            mRequestId = UUID.randomUUID().toString();
        }
        return mRequestId;
    }

    /**
     * CustomContent.trackAndHandleClicked reports the click before calling this method. Here the
     * delegate only hears whether URLRedirect could open the URL.
     */
    public void trackAndHandleClick(LineItem lineItem, String clickUrl) {
        URLRedirect urlRedirect = new URLRedirect(clickUrl);
        if (urlRedirect.open(getActivityContext())) {
            mDelegate.onHandledClick(lineItem.getAdSlotName(), lineItem.getLineItemId(), clickUrl);
            AdLog.v(LOG_TAG, "Handled Click on " + lineItem.getAdSlotName() + " line Item: " + lineItem.getLineItemId() + " URI: " + clickUrl);
        } else {
            mDelegate.onFailedHandleClick(lineItem.getAdSlotName(), lineItem.getLineItemId(), clickUrl, "Error opening URL");
            AdLog.e(LOG_TAG, "Failed Handle Click on " + lineItem.getAdSlotName() + " line Item: " + lineItem.getLineItemId() + "URI: " + clickUrl);
        }
    }
}
