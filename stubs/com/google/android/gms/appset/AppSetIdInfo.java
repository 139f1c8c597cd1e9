/*
 * Stand-in for Google Play services' AppSetIdInfo (com.google.android.gms:play-services-appset): an App Set ID and its
 * scope.
 */
package com.google.android.gms.appset;

public class AppSetIdInfo {

    /** The id belongs to this app alone. */
    public static final int SCOPE_APP = 1;

    private final String mId;
    private final int mScope;

    AppSetIdInfo(String id, int scope) {
        mId = id;
        mScope = scope;
    }

    public String getId() {
        return mId;
    }

    public int getScope() {
        return mScope;
    }
}
