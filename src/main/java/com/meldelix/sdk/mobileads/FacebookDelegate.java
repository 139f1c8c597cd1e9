package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;

import java.util.Map;

/**
 * Shows a Facebook request dialog on behalf of an ad.
 */
public interface FacebookDelegate {

    void showRequestDialog(Context context, Map<String, String> params,
                           MRAIDDelegate.FacebookRequestDialogCallback callback);
}
