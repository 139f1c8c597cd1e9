/*
 * Sends the ad engine "completeActivity" method, adding the incentivized credit's JSON as
 * activityPayload on top of the shared parameters and wrapping the response in a
 * CompleteActivityResult.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteActivityCall extends AdEngineMethodCall<CompleteActivityResult> {

    private IncentivizedCredit mCredit;

    public CompleteActivityCall(Context applicationContext, IncentivizedCredit credit, int clientId) {
        super(applicationContext, CompleteActivityCallKey.CompleteActivity, clientId);
        this.mCredit = credit;
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject parameters = super.getParameters();
        // The credit is serialized when parameters are built, not at construction, so it must be
        // non-null at that point and reflects its state then.
        parameters.put(CompleteActivityCallKey.ActivityPayload, this.mCredit.toJson());

        return parameters;
    }

    @Override
    public CompleteActivityResult createResult(SimpleHttpResponse httpResponse) {
        return new CompleteActivityResult(httpResponse);
    }

    interface CompleteActivityCallKey {
        String CompleteActivity = "completeActivity";
        String ActivityPayload = "activityPayload";
    }
}
