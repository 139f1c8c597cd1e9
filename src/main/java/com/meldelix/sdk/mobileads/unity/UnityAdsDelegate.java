/*
 * Forwards SDK-wide events to a Unity object, addressed by name, through
 * UnityHelper.sendMessageInBackground, each as a named message with a string payload. Mediator and
 * session events carry "mediatorName:appId", while impression events carry String.valueOf of the
 * data. Every send is skipped when no object name was given. Any Throwable raised while saving or
 * sending is caught and logged, so it does not propagate to the SDK caller.
 */
package com.meldelix.sdk.mobileads.unity;

import android.util.Log;

import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.MeldelixImpressionData;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

/**
 * The SDK-wide delegate handed to MeldelixAdsManager.start: credits, mediator and session start, impression data.
 * A credit is kept with UnityHelper.saveCredit, so that Unity can later validate it (UnityHelper.validateCredit)
 * and mark it processed (UnityHelper.notifyCreditProcessed) by its impressionId.
 */
public class UnityAdsDelegate implements AdsDelegate, UnityNativeInterface {

    private static final String TAG = "UnityAdsDelegate";

    /**
     * Target of every message; when null, each callback does nothing.
     */
    private String m_unityObjectName;

    public UnityAdsDelegate( String unityObjectName ) {
        m_unityObjectName = unityObjectName;
    }

    @Override
    public void processCredit( final IncentivizedCredit incentivizedCredit ) {
        // A null credit is ignored. The credit is saved under its impression id before the message
        // is sent, so it is already stored by the time Unity handles OnProcessCredit.
        if ((incentivizedCredit != null) && (m_unityObjectName != null)) {
            try {
                UnityHelper.saveCredit(incentivizedCredit.getImpressionId(), incentivizedCredit);
                UnityHelper.sendMessageInBackground( m_unityObjectName, "OnProcessCredit", UnityHelper.serializeUnityCredit(incentivizedCredit) );
            }
            catch (Throwable e) {
                logError("OnProcessCredit", e);
            }
        }
    }

    @Override
    public void mediatorSdkInitializationFinished( String mediatorName, String appId ) {
        // Example: mediator "M" with app "42" gives "M:42"; a null name gives "null:42".
        sendMessageInBackground("OnMediatorSdkInitializationFinished", mediatorName + ":" + appId);
    }

    @Override
    public void sessionStartSuccessful( String mediatorName, String appId ) {
        sendMessageInBackground("OnSessionStartSuccessful", mediatorName + ":" + appId);
    }

    @Override
    public void sessionStartFailure( String mediatorName, String appId ) {
        sendMessageInBackground("OnSessionStartFailure", mediatorName + ":" + appId);
    }

    @Override
    public void didTrackImpression( MeldelixImpressionData impressionData ) {
        // String.valueOf uses the data's toString, or sends "null" when the data is null.
        sendMessageInBackground("OnImpressionTracked", String.valueOf(impressionData));
    }

    @Override
    public void didTrackImpressionData( MeldelixImpressionData impressionData ) {
        sendMessageInBackground("OnImpressionDataTracked", String.valueOf(impressionData));
    }

    private void sendMessageInBackground( String messageName, String message ) {
        if (m_unityObjectName != null) {
            try {
                UnityHelper.sendMessageInBackground( m_unityObjectName, messageName, message );
            }
            catch (Throwable e) {
                logError(messageName, e);
            }
        }
    }

    private void logError( String methodName, Throwable throwable ) {
        // getMessage may return null, in which case the log reads "due to null".
        Log.e(TAG, "Failed to send Unity message " + methodName + " due to " + throwable.getMessage());
    }
}
