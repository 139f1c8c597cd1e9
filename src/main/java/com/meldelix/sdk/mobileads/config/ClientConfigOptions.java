package com.meldelix.sdk.mobileads.config;

public class ClientConfigOptions {

    private boolean developmentModeEnabled = false;
    private boolean standInAdLoadEnabled = false;
    /**
     * Starts as true, unlike the other four flags, so continued loading stays on unless a caller
     * turns it off.
     */
    private boolean continueLoadingEnabled = true;

    private boolean gamTracingEnabled = false;
    private boolean isNetworksTestModeEnabled = false;

    public void setDevelopmentModeEnabled(final boolean enableDevelopmentMode) {
        this.developmentModeEnabled = enableDevelopmentMode;
    }

    public void setStandInAdLoadEnabled(final boolean standInAdLoadEnabled) {
        this.standInAdLoadEnabled = standInAdLoadEnabled;
    }

    public void setContinueLoadingEnabled(final boolean continueLoadingEnabled) {
        this.continueLoadingEnabled = continueLoadingEnabled;
    }

    public void setGamTracingEnabled(final boolean tracingEnabled) {
        this.gamTracingEnabled = tracingEnabled;
    }

    public void setNetworksTestModeEnabled(final boolean enableNetworksTestMode) {
        this.isNetworksTestModeEnabled = enableNetworksTestMode;
    }

    public boolean isDevelopmentModeEnabled() {
        return developmentModeEnabled;
    }

    public boolean isContinueLoadingEnabled() {
        return continueLoadingEnabled;
    }

    public boolean isGamTracingEnabled() {
        return gamTracingEnabled;
    }

    public boolean isStandInAdLoadEnabled(){
        return standInAdLoadEnabled;
    }

    public boolean isNetworksTestModeEnabled() {
        return isNetworksTestModeEnabled;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(" gamTracing:  ").append(gamTracingEnabled);
        sb.append(" developmentMode: ").append(developmentModeEnabled);

        return sb.toString();
    }

}
