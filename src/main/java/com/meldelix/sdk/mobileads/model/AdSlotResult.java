package com.meldelix.sdk.mobileads.model;

import java.util.List;

/**
 * The selectAds result for one ad slot: its line items in waterfall order, or the server's
 * error for the slot.
 */
public class AdSlotResult {

  public List<LineItem> ads;
  public LineItem ad;
  public LineItem lastAd;
  public String adSlotName;
  public String requestId;
  public String errorMessage;
  public String serverUnfulfilledBitmask;
  public boolean shouldRetryLoad;
  public long loadTimeoutSeconds;
  public long loadRetryDurationSeconds;
  public float loadRetryBackoffExponent;

  /**
   * Gives this (cached) result a new request id, and resets every line item so it can be loaded
   * again under that request.
   */
  public void overrideRequestIdAndResetLineItems(String requestId) {
    this.requestId = requestId;
    if (ads != null) {
      for (LineItem lineItem : ads) {
        lineItem.overrideRequestIdAndResetAttemptedLoad(requestId);
      }
    }
  }
}
