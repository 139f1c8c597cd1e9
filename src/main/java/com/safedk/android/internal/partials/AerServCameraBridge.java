/*
 * Routes activity launches for the com.aerserv.sdk package through a camera check before calling
 * startActivity.
 */
package com.safedk.android.internal.partials;

import android.content.Context;
import android.content.Intent;

import com.safedk.android.utils.Logger;

public class AerServCameraBridge {

    public static void activityStartActivity(Context targetInstance, Intent intent) {
        Logger.d("AerServCamera|SafeDK: Partial-Camera> Lcom/safedk/android/internal/partials/AerServCameraBridge;->activityStartActivity(Landroid/content/Context;Landroid/content/Intent;)V");
        // Non-camera intents always launch; a camera intent is silently dropped, with no
        // exception, when camera access is disabled for this package.
        if (CameraBridge.isCameraEnabled("com.aerserv.sdk") || !CameraBridge.isIntentCameraAction(intent)) {
            targetInstance.startActivity(intent);
        }
    }
}
