/*
 * Stand-in for Google Play services' AppSet (com.google.android.gms:play-services-appset): the entry to the device's
 * App Set ID service.
 */
package com.google.android.gms.appset;

import android.content.Context;

public final class AppSet {

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient(context);
    }
}
