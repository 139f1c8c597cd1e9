/*
 * Holds a reward claim for an ad slot with its signature, and a provider payload with its
 * signature. It also tracks an impression id, a notification counter, an optional surface name and
 * an in-progress flag. A credit can be built from its parts or from a JSON string. toJson writes
 * the same keys that the JSON constructor reads, so a credit can be stored and rebuilt. The
 * in-progress flag is not in that JSON, so a rebuilt credit starts with it false.
 */
package com.meldelix.sdk.mobileads.model;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class IncentivizedCredit {
	private final String mAdSlotName;

	private final String mRewardClaim;
	private final String mRewardClaimSignature;

	private String mProviderPayload;
	private String mProviderSignature;

	private String mImpressionId;
	private int mNotificationCount = 0;

	private String mSurfaceName;

	private boolean mExpValidationReqInProgress = false;

	/**
	 * Leaves the impression id and surface name null and the count at 0. Any argument may be null;
	 * hasRequiredFields checks all five for null.
	 */
	public IncentivizedCredit(
			final String adSlotName,
			final String rewardClaim,
			final String rewardClaimSignature,
			final String providerPayload,
			final String providerSignature) {
		super();
		mAdSlotName = adSlotName;
		mRewardClaim = rewardClaim;
		mRewardClaimSignature = rewardClaimSignature;
		mProviderPayload = providerPayload;
		mProviderSignature = providerSignature;
	}

	public IncentivizedCredit(final String jsonString) throws JSONException {
		this(jsonString, null, null);
	}

	/**
	 * A non-empty adSlotName or impressionId argument overrides the value stored in the JSON; a
	 * null or empty argument falls back to the JSON. Malformed JSON throws JSONException from the
	 * JSONObject constructor.
	 */
	public IncentivizedCredit(final String jsonString, final String adSlotName, final String impressionId) throws JSONException {
		final JSONObject json = new JSONObject(jsonString);

		// optString returns an empty string, not null, for an absent key. After this constructor,
		// these four fields and the slot name are therefore never null, and hasRequiredFields,
		// which tests only for null, returns true.
		mRewardClaim = json.optString(Json.REWARD_CLAIM);
		mRewardClaimSignature = json.optString(Json.REWARD_CLAIM_SIGNATURE);

		mProviderPayload = json.optString(Json.PROVIDER_PAYLOAD);
		mProviderSignature = json.optString(Json.PROVIDER_PAYLOAD_SIGNATURE);

		mAdSlotName = TextUtils.isEmpty(adSlotName) ? json.optString(Json.SLOT_NAME) : adSlotName;
		mImpressionId = TextUtils.isEmpty(impressionId) ? json.optString(Json.IMPRESSION_ID) : impressionId;

		// An absent count parses as 0.
		mNotificationCount = json.optInt(Json.NOTIFICATION_COUNT);

		// An absent or empty surface name is stored as null, which matches toJson leaving the key
		// out in that case.
		mSurfaceName = TextUtils.isEmpty(json.optString(Json.SURFACE_NAME)) ? null : json.optString(Json.SURFACE_NAME);
	}

	public String getAdSlotName() {
		return mAdSlotName;
	}

	public void setSurfaceName(final String surface) {
		mSurfaceName = surface;
	}
	public String getSurfaceName() {
		return mSurfaceName;
	}

	public String getRewardClaim() {
		return mRewardClaim;
	}

	public String getRewardClaimSignature() {
		return mRewardClaimSignature;
	}

	public String getProviderPayload() {
		return mProviderPayload;
	}

	public String getProviderPayloadSignature() {
		return mProviderSignature;
	}

	public void updateProviderPayload(final String providerPayload, final String providerPayloadSignature) {
		mProviderPayload = providerPayload;
		mProviderSignature = providerPayloadSignature;
	}

	public void setImpressionId(final String impressionId) {
		mImpressionId = impressionId;
	}

	public String getImpressionId() {
		return mImpressionId;
	}

	public void setExpValidationReqInProgress(final boolean expValidationReqInProgress) {
		mExpValidationReqInProgress = expValidationReqInProgress;
	}

	public boolean isExpValidationReqInProgress() {
		return mExpValidationReqInProgress;
	}

	/**
	 * Pre-increments and returns the new value, so the first call on a fresh credit returns 1.
	 */
	public int incrementNotificationCount() {
		return ++mNotificationCount;
	}

	public int getNotificationCount() {
		return mNotificationCount;
	}

	public void setNotificationCount(final int count) {
		mNotificationCount = count;
	}


	/**
	 * Every field except surfaceName is put unconditionally. surfaceName is left out when null or
	 * empty, and the JSON constructor reads that back as null.
	 */
	public JSONObject toJson() {
		final JSONObjectBuilder job = new JSONObjectBuilder();
		job.put(Json.REWARD_CLAIM, getRewardClaim());
		job.put(Json.REWARD_CLAIM_SIGNATURE, getRewardClaimSignature());
		job.put(Json.PROVIDER_PAYLOAD, getProviderPayload());
		job.put(Json.PROVIDER_PAYLOAD_SIGNATURE, getProviderPayloadSignature());
		job.put(Json.SLOT_NAME, getAdSlotName());
		job.put(Json.IMPRESSION_ID, getImpressionId());
		job.put(Json.NOTIFICATION_COUNT, getNotificationCount());
		if(!TextUtils.isEmpty(this.getSurfaceName())) {
			job.put(Json.SURFACE_NAME, this.getSurfaceName());
		}

		return job.getJSONObject();
	}

	public String toJsonString() {
		return toJson().toString();
	}

	public boolean hasRequiredFields() {
		return mAdSlotName != null
				&& mRewardClaim != null
				&& mRewardClaimSignature != null
				&& mProviderPayload != null
				&& mProviderSignature != null;
	}

	/**
	 * Serialized key names. The slot name is stored under "name", not under a w2e-prefixed key
	 * like the claim and payload fields.
	 */
	public interface Json {
		String REWARD_CLAIM = "w2eRewardClaim";
		String REWARD_CLAIM_SIGNATURE = "w2eRewardClaimSignature";
		String PROVIDER_PAYLOAD = "w2eProviderPayload";
		String PROVIDER_PAYLOAD_SIGNATURE = "w2eProviderPayloadSignature";
		String SLOT_NAME = "name";
		String IMPRESSION_ID = "impressionId";
		String NOTIFICATION_COUNT = "notificationCount";
		String SURFACE_NAME = "surfaceName";
	}

}
