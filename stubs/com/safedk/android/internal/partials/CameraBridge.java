/*
 * Stand-in for SafeDK's CameraBridge (SafeDK runtime), the camera gate of the instrumented SDKs. Every SDK may use the
 * camera here.
 */
package com.safedk.android.internal.partials;

import android.content.Intent;
import android.provider.MediaStore;

public class CameraBridge {

    public static boolean isCameraEnabled(String sdk) {
        return true;
    }

    /** Whether the intent opens the camera. */
    public static boolean isIntentCameraAction(Intent intent) {
        String action = intent.getAction();
        return MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || MediaStore.ACTION_VIDEO_CAPTURE.equals(action)
                || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)
                || MediaStore.INTENT_ACTION_VIDEO_CAMERA.equals(action);
    }
}
