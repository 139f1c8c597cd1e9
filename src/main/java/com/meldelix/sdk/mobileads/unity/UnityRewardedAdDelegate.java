/*
 * Relays rewarded ad lifecycle callbacks to a named Unity object as colon-separated string
 * messages keyed by the wrapped RewardedAd's hash code. Callbacks that receive a
 * RewardedController also add the surface name, with null turned into an empty string, and an
 * impression id read from the controller. The dismissal message also carries the reward flag. Each
 * send is skipped when the ad or the object name is null, and a Throwable raised while sending is
 * caught and logged, with the impression id when one is known.
 */
package com.meldelix.sdk.mobileads.unity;

import android.util.Log;

import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.RewardedAdDelegate;
import com.meldelix.sdk.mobileads.RewardedController;

public class UnityRewardedAdDelegate implements
        RewardedAdDelegate, UnityNativeInterface {

    private static final String TAG	= "UnityRewardedAdDelegate";

    private RewardedAd	m_rewardedAd;
    private String		m_unityObjectName;

    public UnityRewardedAdDelegate( RewardedAd rewardedAd, String unityObjectName ) {
        m_rewardedAd = rewardedAd;
        m_unityObjectName = unityObjectName;
    }

    @Override
    public void onClickedAd( RewardedController controller ) {
        sendMessageInBackground(controller, "OnRewardedAdClicked");
    }

    @Override
    public void onDismissedAd( RewardedController controller ) {
        // The payload is hash:reward:surface:impression, with reward sent as 1 or 0. For example,
        // hash 99, reward granted, a null surface and id "imp7" give "99:1::imp7".
        if ((m_rewardedAd != null) && (m_unityObjectName != null)) {
            // Read before the try so the id can appear in the error log; an exception thrown by
            // the controller here is not caught and reaches the caller.
            String impressionId = getImpressionId(controller);

            try {
                String surfaceName = controller.getSurfaceName();
                boolean rewardGranted = controller.getRewardCreditGranted();
                int hashCode = m_rewardedAd.hashCode();

                UnityHelper.sendMessageInBackground( m_unityObjectName, "OnRewardedAdDismissed", new StringBuilder()
                    .append(hashCode).append(":")
                    .append(rewardGranted ? 1 : 0).append(":")
                    .append(formatSurfaceName(surfaceName)).append(":")
                    .append(impressionId)
                    .toString()
                );
            }
            catch (Throwable e) {
                logError("OnRewardedAdDismissed", impressionId, e);
            }
        }
    }

    @Override
    public void onDisplayedAd( RewardedController controller ) {
        sendMessageInBackground(controller, "OnRewardedAdDisplayed");
    }

    @Override
    public void onExpiredAd( RewardedController controller ) {
        sendMessageInBackground(controller, "OnRewardedAdExpired");
    }

    @Override
    public void onFailedToDisplayAd( RewardedController controller ) {
        sendMessageInBackground(controller, "OnRewardedAdFailedToDisplay");
    }

    @Override
    public void onFailedToLoadAd( String slotName ) {
        // No controller is available on load failure, so the payload is only the hash, and the log
        // omits an impression id by passing null.
        if ((m_rewardedAd != null) && (m_unityObjectName != null)) {
            try {
                int hashCode = m_rewardedAd.hashCode();

                UnityHelper.sendMessageInBackground( m_unityObjectName, "OnRewardedAdFailedToLoad", String.valueOf(hashCode) );
            }
            catch (Throwable e) {
                logError("OnRewardedAdFailedToLoad", null, e);
            }
        }
    }

    @Override
    public void onLoadedAd( RewardedController controller ) {
        if ((m_rewardedAd != null) && (m_unityObjectName != null)) {
            String impressionId = getImpressionId(controller);

            try {
                int hashCode = m_rewardedAd.hashCode();

                // The payload is hash:impressionId, without a surface name.
                UnityHelper.sendMessageInBackground( m_unityObjectName, "OnRewardedAdLoaded", String.valueOf(hashCode) + ":" + impressionId );
            }
            catch (Throwable e) {
                logError("OnRewardedAdLoaded", impressionId, e);
            }
        }
    }

    @Override
    public void onFailedMemoryThreshold(String rewardStage, String slotName, String surfaceName) {
        if ((m_rewardedAd != null) && (m_unityObjectName != null)) {
            try {
                int hashCode = m_rewardedAd.hashCode();

                // The payload is hash:stage:surface, e.g. "99:stage:" when the surface name is
                // null.
                UnityHelper.sendMessageInBackground( m_unityObjectName, "OnRewardedAdFailedMemoryThreshold", String.valueOf(hashCode) + ":" + rewardStage + ":" + formatSurfaceName(surfaceName));
            }
            catch(Throwable e) {
                logError("OnRewardedAdFailedMemoryThreshold", null, e);
            }
        }
    }

    /**
     * Shared path for the clicked, displayed, expired and failed-to-display callbacks; the payload
     * is hash:surface:impression, e.g. "99:main:imp7".
     */
    private void sendMessageInBackground( RewardedController controller, String message ) {
        if ((m_rewardedAd != null) && (m_unityObjectName != null)) {
            String impressionId = getImpressionId(controller);

            try {
                // With a null controller the impression id is already empty and this call throws,
                // so the message is logged rather than sent.
                String surfaceName = controller.getSurfaceName();
                int hashCode = m_rewardedAd.hashCode();

                UnityHelper.sendMessageInBackground( m_unityObjectName, message, hashCode + ":" + formatSurfaceName(surfaceName) + ":" + impressionId );
            }
            catch (Throwable e) {
                logError(message, impressionId, e);
            }
        }
    }

    /**
     * Combines the controller's ad result and request id into the id. A null controller gives an
     * empty string, which still shows in error logs because only null suppresses the suffix.
     */
    private String getImpressionId( RewardedController controller ) {
        return ((controller == null) ? "" : controller.getImpressionId(
            controller.getAdResult(), controller.getRequestId()
        ));
    }

    private void logError( String methodName, String impressionId, Throwable throwable ) {
        StringBuffer errorMsg = new StringBuffer();

        errorMsg.append("Failed to send Unity message ")
            .append(methodName)
            .append(" due to ")
            .append(throwable.getMessage());

        // Callers without a controller pass null so that the " with impressionId" suffix is left
        // off.
        if (impressionId != null) {
            errorMsg.append(" with impressionId ")
                    .append(impressionId);
        }

        Log.e(TAG, errorMsg.toString());
    }

    /**
     * Keeps payload fields from holding the literal text "null", which string concatenation and
     * StringBuilder would otherwise produce.
     */
    private String formatSurfaceName( String surfaceName ) {
        return ((surfaceName == null) ? "" : surfaceName);
    }
}
