/*
 * Stand-in for com.chartboost.heliumsdk.domain.ChartboostMediationAdException of Chartboost Mediation (Helium): a
 * failed load or show, with its ChartboostMediationError.
 */
package com.chartboost.heliumsdk.domain;

public class ChartboostMediationAdException extends Exception {

    private final ChartboostMediationError mError;

    public ChartboostMediationAdException(ChartboostMediationError error) {
        super(error.getMessage());
        mError = error;
    }

    public ChartboostMediationError getChartboostMediationError() {
        return mError;
    }
}
