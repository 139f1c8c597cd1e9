/*
 * Parses the response of a completed-activity call into an IncentivizedReward, reading the nested
 * "reward" object once in the constructor and then exposing it through getters. When the response
 * data is not a JSON object, or it has no reward object, the stored reward is null.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONObject;

public class CompleteActivityResult extends AdEngineResult {

    private IncentivizedReward mReward;

    public CompleteActivityResult(SimpleHttpResponse response) {
        super(response);

        // processData runs after super(response), so getData() already returns the parsed response
        // body.
        mReward = processData(getData());
    }

    /**
     * Reads mReward directly, so this throws a NullPointerException when processData returned
     * null; getReward returns the null instead.
     */
    public String getRewardType() {

        return mReward.getType();
    }

    public String getRewardValue() {

        return mReward.getValue();
    }

    public IncentivizedReward getReward() {

        return mReward;
    }

    private IncentivizedReward processData(Object data) {

        if (data instanceof JSONObject) {
            JSONObject dataObject = (JSONObject) data;
            JSONObject rewardObject = dataObject.optJSONObject(CompleteActivityResultKey.Reward);

            if (rewardObject == null) {
                return null;
            }

            // optString returns an empty string for an absent key, so a reward with missing fields
            // still gets built, with empty strings rather than nulls.
            String type = rewardObject.optString(IncentivizedRewardJsonKey.Type);
            String value = rewardObject.optString(IncentivizedRewardJsonKey.Value);
            String validity = rewardObject.optString(IncentivizedRewardJsonKey.Validity);
            String validitySignature = rewardObject.optString(IncentivizedRewardJsonKey.ValiditySignature);
            return new IncentivizedReward(type, value, validity, validitySignature);
        }
        return null;
    }

    interface CompleteActivityResultKey {

        public static final String Reward = "reward";
    }

    interface IncentivizedRewardJsonKey {

        public static final String Type = "type";
        public static final String Value = "value";
        public static final String Validity = "validity";
        public static final String ValiditySignature = "validitySignature";
    }
}
