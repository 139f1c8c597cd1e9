/*
 * Wraps one selected line item for custom content and exposes its parsed JSON payload and
 * identifiers. Click, display and display-failure tracking go through the owning controller's
 * report service. CustomContentController creates one instance per valid line item of a slot
 * result, so every instance from one load shares the same AdSlotResult object.
 */
package com.meldelix.sdk.mobileads.customcontent;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomContent {
    private final static String LOG_TAG = CustomContent.class.getSimpleName();

    private CustomContentController mController;
    private AdSlotResult mAdSlotResult;
    private LineItem mLineItem;
    private JSONObject mJsonPayload;

    public CustomContent(CustomContentController controller, AdSlotResult adSlotResult, LineItem lineItem) {
        this.mController = controller;
        this.mAdSlotResult = adSlotResult;
        this.mLineItem = lineItem;
        // The payload is parsed only when the line item has exactly one ad content. With zero or
        // several contents, or with malformed JSON, the error is logged and getJsonPayload returns
        // null.
        if (lineItem.getAdContents().size() == 1) {
            try {
                this.mJsonPayload = new JSONObject(lineItem.getAdContents().get(0).getPayload());
            } catch (JSONException e) {
                AdLog.e(LOG_TAG, "Exception caught while trying to create JSONObject from the payload");
            }
        } else {
            AdLog.e(LOG_TAG, "Custom Content Ad Contents is not size 1");
        }
    }

    public JSONObject getJsonPayload() {
        return mJsonPayload;
    }

    public long getLineItemID() {
        return mLineItem.getLineItemId();
    }

    public String getAdSlotName() {
        return mLineItem.getAdSlotName();
    }

    public long getCreativeId() {
        return mLineItem.getCreativeId();
    }

    public void trackClicked(String clickUrl) {
        mController.getReportService().reportClick(mLineItem, clickUrl);
    }

    /**
     * Reports the click first, then lets the controller open the URL and tell the delegate whether
     * that worked.
     */
    public void trackAndHandleClicked(String clickUrl) {
        trackClicked(clickUrl);
        mController.trackAndHandleClick(mLineItem, clickUrl);
    }

    public void trackFailedToDisplay(AdEvent.FailedAdCause failedAdCause, String errorMessage) {
        // Points the shared slot result at this line item before reporting, so the failure is
        // attributed to it. This also changes the result seen by every sibling CustomContent from
        // the same load.
        mAdSlotResult.ad = mLineItem;
        mController.getReportService().reportFailedAd(mLineItem.getAdSlotName(), mAdSlotResult, mController.getAdSlotType(), "", 0, 0, failedAdCause, errorMessage, 0);
    }

    public void trackDisplayed() {
        AdLog.m(LOG_TAG, "display tracked " + getAdSlotName() + " ", mController.getActivityContext());
        mController.getReportService().reportDisplayedAd(mLineItem, 0,0,0);
    }

    public LineItem getLineItem() {
        return mLineItem;
    }

    public AdSlotResult getAdResult() {
        return mAdSlotResult;
    }

    public String toString() {
        return "LineItem " + getLineItemID();
    }
}
