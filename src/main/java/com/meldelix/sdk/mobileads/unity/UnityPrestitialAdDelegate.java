/*
 * Forwards prestitial ad lifecycle callbacks to a named Unity object as messages. Each payload
 * starts with the hash code of the wrapped PrestitialAd, so the Unity side can tie the message to
 * one ad instance. Every callback goes through a guard that drops the message when either the ad
 * or the object name is null. Any Throwable raised while sending is caught and logged, so it never
 * propagates back into the ad callback.
 */
package com.meldelix.sdk.mobileads.unity;

import android.util.Log;

import com.meldelix.sdk.mobileads.PrestitialAd;
import com.meldelix.sdk.mobileads.PrestitialAdDelegate;

public class UnityPrestitialAdDelegate implements PrestitialAdDelegate, UnityNativeInterface {

    private static final String TAG		= "UnityPrestitialAdDelegate";
    /**
     * Only its hashCode is used, as the payload identifier; a null ad suppresses every message
     * from this delegate.
     */
    private PrestitialAd	m_prestitialAd;
    private String			m_unityObjectName;

    public UnityPrestitialAdDelegate( PrestitialAd prestitialAd, String unityObjectName ) {
        m_prestitialAd = prestitialAd;
        m_unityObjectName = unityObjectName;
    }

    @Override
    public void onLoadedAd( String slotName ) {
        sendMessageInBackground("OnPrestitialAdLoaded");
    }

    @Override
    public void onFailedToLoadAd( String slotName ) {
        sendMessageInBackground("OnPrestitialAdFailedToLoad");
    }

    @Override
    public void onDisplayedAd( String slotName ) {
        sendMessageInBackground("OnPrestitialAdDisplayed");
    }

    @Override
    public void onSkippedAd( String slotName ) {
        sendMessageInBackground("OnPrestitialAdSkipped");
    }

    /**
     * Sends the same message name as onSkippedAd, so the Unity side receives OnPrestitialAdSkipped
     * for both kinds of skip.
     */
    @Override
    public void onSkippedAdLoad( String slotName ) {
        sendMessageInBackground("OnPrestitialAdSkipped");
    }

    @Override
    public void onFailedToDisplayAd( String slotName ) {
        sendMessageInBackground("OnPrestitialAdFailedToDisplay");
    }

    @Override
    public void onDismissedAd( String slotName, boolean rewardGranted ) {
        sendMessageInBackground("OnPrestitialAdDismissed");
    }

    @Override
    public void onClickedAd( String slotName ) {
        sendMessageInBackground("OnPrestitialAdClicked");
    }

    @Override
    public void onFailedMemoryThreshold(String stage, String slotName) {
        // The payload appends the stage after a colon. For example, hash 4711 and stage "display"
        // give "4711:display"; the other messages carry only the bare hash.
        if ((m_prestitialAd != null) && (m_unityObjectName != null)) {
            try {
                int hashCode = m_prestitialAd.hashCode();

                UnityHelper.sendMessageInBackground( m_unityObjectName, "OnPrestitialAdFailedMemoryThreshold", String.valueOf(hashCode) + ":" + stage);
            }
            catch(Throwable e) {
                logError("OnPrestitialAdFailedMemoryThreshold", e);
            }
        }
    }

    /**
     * Shared send path for the plain callbacks; the payload is the decimal hash code alone, e.g.
     * "4711".
     */
    private void sendMessageInBackground( String messageName ) {
        if ((m_prestitialAd != null) && (m_unityObjectName != null)) {
            try {
                int hashCode = m_prestitialAd.hashCode();

                UnityHelper.sendMessageInBackground( m_unityObjectName, messageName, String.valueOf(hashCode) );
            }
            catch (Throwable e) {
                logError(messageName, e);
            }
        }
    }

    /**
     * Written directly through android.util.Log under TAG, so failures appear whether or not AdLog
     * logging is enabled.
     */
    private void logError( String methodName, Throwable throwable ) {
        StringBuffer errorMsg = new StringBuffer();

        errorMsg.append("Failed to send Unity message ")
                .append(methodName)
                .append(" due to ")
                .append(throwable.getMessage());

        Log.e(TAG, errorMsg.toString());
    }

	@Override
	public float getVolumeForAd(String slotName) {
		return 0.0f;
	}
}
