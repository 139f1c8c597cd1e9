/*
 * Forwards custom content loading and click results to a Unity object. Every payload begins with
 * this delegate's own hashCode and a colon. The remaining fields follow, joined with ':' in a
 * fixed order for each message. Sending is skipped when there is no object name, and any Throwable
 * from building or sending a message is caught and logged.
 */
package com.meldelix.sdk.mobileads.unity;

import android.util.Log;

import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;

import java.util.List;

/**
 * The custom content loader UnityHelper.createCustomContentLoader returns to Unity; its own hash starts each payload.
 * Loaded content is kept in UnityHelper's map (by line item id) for the track* calls, and sent as
 * "hash:lineItemId:slot:base64(payload)|..." (UnityHelper.addToCustomContentHashMapAndReturnMessage).
 */
public class UnityCustomContentDelegate implements CustomContentDelegate, UnityNativeInterface {

    private static final String TAG = "UnityCustomContentDelegate";

    private String m_unityObjectName;

    public UnityCustomContentDelegate( String unityObjectName ) {
        m_unityObjectName = unityObjectName;
    }

    @Override
    public void onLoadedCustomContent( List<CustomContent> customContentList, String slotName ) {
        if (m_unityObjectName != null) {
            try {
                // The helper both records the list and builds the message text; if it throws,
                // nothing is sent and the failure is logged.
                String message = UnityHelper.addToCustomContentHashMapAndReturnMessage(customContentList);

                // The hash prefix is prepended here because this path bypasses
                // sendMessageInBackground.
                UnityHelper.sendMessageInBackground( m_unityObjectName, "OnCustomContentLoaded", hashCode() + ":" + message );
            }
            catch (Throwable e) {
                logError("OnCustomContentLoaded", e);
            }
        }
    }

    @Override
    public void onFailedLoadCustomContent( String slotName, String cause ) {
        // Example: slot "menu" and cause "timeout" from a delegate with hash 7 give
        // "7:menu:timeout"; null values appear as "null".
        sendMessageInBackground("OnCustomContentFailedToLoad", slotName + ":" + cause);
    }

    // The URL, which holds ':' itself, comes last.
    @Override
    public void onHandledClick( String slotName, long lineItemId, String url ) {
        sendMessageInBackground("OnCustomContentClickHandled", slotName + ":" + lineItemId + ":" + url);
    }

    @Override
    public void onFailedHandleClick( String slotName, long lineItemId, String url, String error ) {
        // The error comes before the URL, so the URL stays the final field. For example, hash 7,
        // slot "s", line item 5 and error "e" give "7:s:5:e:" followed by the URL.
        sendMessageInBackground("OnCustomContentClickFailed", slotName + ":" + lineItemId + ":" + error + ":" + url);
    }

    private void sendMessageInBackground( String messageName, String detail ) {
        if (m_unityObjectName != null) {
            try {
                // hashCode() here is this delegate's own, not that of any content.
                UnityHelper.sendMessageInBackground( m_unityObjectName, messageName, hashCode() + ":" + detail );
            }
            catch (Throwable e) {
                logError(messageName, e);
            }
        }
    }

    private void logError( String methodName, Throwable throwable ) {
        Log.e(TAG, "Failed to send Unity message " + methodName + " due to " + throwable.getMessage());
    }
}
