/*
 * Captures the identifying fields of one ad impression attempt from a line item, plus the network,
 * ad group and ad unit, and converts them to and from a JSON object keyed by the KEY_ constants.
 * toString() yields the JSON text that the string constructor reads back, so an instance can be
 * stored as a string and rebuilt. The creative type travels as its string form and the attempt
 * date as epoch milliseconds.
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Date;

import org.json.JSONObject;

/**
 * Model for persisting details about an ad impression
 *
 */
public class AdImpressionDetails {

	public static final String LOG_TAG = AdImpressionDetails.class.getSimpleName();

	/**
	 * These keys are shared by toJSONObject and the JSON constructor; renaming one stops
	 * previously stored strings from reading back that field.
	 */
	private static final String KEY_IMPRESSION_ID = "impressionId";
	private static final String KEY_SLOT_NAME = "slotName";
	private static final String KEY_SLOT_TYPE = "slotType";
	private static final String KEY_CREATIVE_TYPE = "creativeType";
	private static final String KEY_LINE_ITEM_ID = "lineItemId";
	private static final String KEY_CREATIVE_ID = "creativeId";
	private static final String KEY_PROVIDER_ID = "providerId";
	private static final String KEY_NETWORK = "network";
	private static final String KEY_ATTEMPT_DATE = "attemptDate";
	private static final String KEY_AD_GROUP_ID = "adGroupId";
	private static final String KEY_AD_UNIT_ID = "adUnitId";

	private String mImpressionId;
	private String mSlotName;
	private LineItem.AdSlotType mSlotType;
	private String mCreativeType;
	private long mLineItemId;
	private long mCreativeId;
	private String mProviderId;
	private String mNetwork;
	private Date mAttemptDate;
	private String mAdGroupId;
	private String mAdUnitId;

	/**
	 * The attempt date is the moment this object is built.
	 */
	public AdImpressionDetails(LineItem lineItem, String network, String adGroupId, String adUnitId) {
		// A null line item leaves every field null or 0, including the slot type and attempt date.
		if (lineItem == null) {
			return;
		}
		mImpressionId = lineItem.getImpressionId();
		mSlotName = lineItem.getAdSlotName();
		mSlotType = lineItem.getAdSlotType();
		LineItem.AdCreativeType adCreativeType = lineItem.getAdCreativeType();
		if (adCreativeType != null) {
			// Kept as the enum's string so the JSON form holds it directly; getCreativeType
			// returns that string, not the enum.
			mCreativeType = adCreativeType.toString();
		}
		mLineItemId = lineItem.getLineItemId();
		mCreativeId = lineItem.getCreativeId();
		mProviderId = lineItem.getProviderId();
		mNetwork = network;
		mAttemptDate = new Date();
		mAdGroupId = adGroupId;
		mAdUnitId = adUnitId;
	}

	public AdImpressionDetails(String jsonString) {
		try {
			// Any failure, such as malformed JSON or an unknown slot type name, is logged and
			// leaves the fields from that point on at null or 0.
			JSONObject jsonObject = new JSONObject(jsonString);
			mImpressionId = jsonObject.optString(KEY_IMPRESSION_ID, null);
			mSlotName = jsonObject.optString(KEY_SLOT_NAME, null);
			// A missing slot type falls back to Interstitial; a name that matches no constant
			// makes valueOf throw.
			mSlotType = LineItem.AdSlotType.valueOf(jsonObject.optString(KEY_SLOT_TYPE,
					LineItem.AdSlotType.Interstitial.toString()));
			mCreativeType = jsonObject.optString(KEY_CREATIVE_TYPE, null);
			mLineItemId = jsonObject.optLong(KEY_LINE_ITEM_ID);
			mCreativeId = jsonObject.optLong(KEY_CREATIVE_ID);
			mProviderId = jsonObject.optString(KEY_PROVIDER_ID, null);
			mNetwork  = jsonObject.optString(KEY_NETWORK, null);
			// A missing date reads as 0, which gives the epoch instant rather than null.
			mAttemptDate = new Date(jsonObject.optLong(KEY_ATTEMPT_DATE));
			mAdGroupId = jsonObject.optString(KEY_AD_GROUP_ID, null);
			mAdUnitId = jsonObject.optString(KEY_AD_UNIT_ID, null);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not construct AdImpressionDetails from JSON string: " + e.getLocalizedMessage());
		}
	}

	@Override
	public String toString() {
		return String.valueOf(toJSONObject());
	}

	public JSONObject toJSONObject() {
		// Exceptions are caught so an object is still returned; if mSlotType or mAttemptDate is
		// null, only keys put before that point are present.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(KEY_IMPRESSION_ID, mImpressionId);
			jsonObject.put(KEY_SLOT_NAME, mSlotName);
			jsonObject.put(KEY_SLOT_TYPE, mSlotType.toString());
			jsonObject.put(KEY_CREATIVE_TYPE, mCreativeType);
			jsonObject.put(KEY_CREATIVE_ID, mCreativeId);
			jsonObject.put(KEY_LINE_ITEM_ID, mLineItemId);
			jsonObject.put(KEY_PROVIDER_ID, mProviderId);
			jsonObject.put(KEY_NETWORK, mNetwork);
			// Written as epoch milliseconds, the form the JSON constructor reads back.
			jsonObject.put(KEY_ATTEMPT_DATE, mAttemptDate.getTime());
			jsonObject.put(KEY_AD_GROUP_ID, mAdGroupId);
			jsonObject.put(KEY_AD_UNIT_ID, mAdUnitId);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error creating JSON from AdImpressionDetails: " + e.getLocalizedMessage());
		}
		return jsonObject;
	}

	public String getImpressionId() {
		return mImpressionId;
	}

	public String getSlotName() {
		return mSlotName;
	}

	public LineItem.AdSlotType getSlotType() {
		return mSlotType;
	}

	public String getCreativeType() {
		return mCreativeType;
	}

	public long getLineItemId() {
		return mLineItemId;
	}

	public long getCreativeId() {
		return mCreativeId;
	}

	public String getProviderId() {
		return mProviderId;
	}

	public String getNetwork() {
		return mNetwork;
	}

	public Date getAttemptDate() {
		return mAttemptDate;
	}

	public String getAdGroupId() { return mAdGroupId; }

	public String getAdUnitId() { return mAdUnitId; }
}
