/*
 * Stand-in for com.google.android.gms.ads.ResponseInfo of Google Mobile Ads: which mediation adapter served a loaded
 * ad, and the id of the response.
 */
package com.google.android.gms.ads;

public class ResponseInfo {

    private final String mMediationAdapterClassName;
    private final String mResponseId;

    public ResponseInfo(String mediationAdapterClassName, String responseId) {
        mMediationAdapterClassName = mediationAdapterClassName;
        mResponseId = responseId;
    }

    public String getMediationAdapterClassName() {
        return mMediationAdapterClassName;
    }

    public String getResponseId() {
        return mResponseId;
    }
}
