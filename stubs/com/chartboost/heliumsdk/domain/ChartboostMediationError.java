/*
 * Stand-in for com.chartboost.heliumsdk.domain.ChartboostMediationError of Chartboost Mediation (Helium): the error
 * codes the stand-in ads give.
 */
package com.chartboost.heliumsdk.domain;

public enum ChartboostMediationError {
    CM_LOAD_FAILURE_NOT_INITIALIZED("CM_101", "Chartboost Mediation is not started"),
    CM_LOAD_FAILURE_INVALID_PLACEMENT("CM_102", "The placement name is empty"),
    CM_SHOW_FAILURE_AD_NOT_READY("CM_201", "No ad is loaded to show");

    private final String mCode;
    private final String mMessage;

    ChartboostMediationError(String code, String message) {
        mCode = code;
        mMessage = message;
    }

    public String getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
