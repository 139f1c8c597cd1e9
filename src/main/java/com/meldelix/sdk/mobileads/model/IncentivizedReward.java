package com.meldelix.sdk.mobileads.model;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import org.json.JSONObject;

/**
 * The reward a rewarded ad grants: its type, value, and the server's validity and its signature.
 */
public class IncentivizedReward {

  private final String mType;
  private final String mValue;
  private final String mValidity;
  private final String mValiditySignature;

  public IncentivizedReward(final String type, final String value, final String validity,
                            final String validitySignature) {
    mType = type;
    mValue = value;
    mValidity = validity;
    mValiditySignature = validitySignature;
  }

  public String getType() {
    return mType;
  }

  public String getValue() {
    return mValue;
  }

  /**
   * @return true when the reward names a type and a value above zero.
   */
  public boolean hasWorth() {
    if (TextUtils.isEmpty(mType) || TextUtils.isEmpty(mValue)) {
      return false;
    }
    try {
      return Double.parseDouble(mValue) > 0;
    } catch (NumberFormatException e) {
      return true;
    }
  }

  public JSONObject toJson() {
    final JSONObjectBuilder job = new JSONObjectBuilder();
    job.put(Json.TYPE, mType);
    job.put(Json.VALUE, mValue);
    job.put(Json.VALIDITY, mValidity);
    job.put(Json.VALIDITY_SIGNATURE, mValiditySignature);
    return job.getJSONObject();
  }

  private interface Json {
    String TYPE = "type";
    String VALUE = "value";
    String VALIDITY = "validity";
    String VALIDITY_SIGNATURE = "validitySignature";
  }
}
