package com.meldelix.sdk.mobileads;

/**
 * The player's privacy consent as the SDK knows it.
 */
public interface MeldelixPrivacyPolicy {

    boolean isSubjectToGDPR();

    boolean isPlayerGDPRConsent();

    boolean isPlayerCCPAConsent();

    long getGDPRTimestamp();
}
