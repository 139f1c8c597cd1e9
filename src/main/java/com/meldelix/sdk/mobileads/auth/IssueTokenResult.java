/*
 * Turns the data of an auth.issueToken response into an AnonymousSession. The session is parsed
 * once, in the constructor, from the base ApiResult's getData(). It is null when the data is not a
 * JSON object or when any of zid, token or expires is absent or cannot be converted, so callers
 * must check getSession() for null.
 */
package com.meldelix.sdk.mobileads.auth;

import android.util.Log;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of the auth.issueToken call
 */

public class IssueTokenResult extends ApiResult {
    
    private static final String LOG_TAG = IssueTokenResult.class.getSimpleName();

    private final AnonymousSession mSession;

    interface IssueTokenResultKey {
        /** 
         * The Zid
         */
        public static final String Zid = "zid";
        /**
         * The anonymous session token
         */
        public static final String Token = "token";
        /**
         * Time the session expires
         */
        public static final String Expires = "expires";
    }
    
    public IssueTokenResult(SimpleHttpResponse response, String appId) {
        super(response);
        this.mSession = IssueTokenResult.readSession(getData(), appId);
    }
    
    public AnonymousSession getSession() {
        return this.mSession;
    }
    
    /**
     * Helper Method for reading jsonObject
     * @param data
     * @param appId
     * @return
     */
    public static AnonymousSession readSession(Object data, String appId) { 
        AnonymousSession result = null;
        // instanceof is false for null, so a missing data payload also yields a null session.
        if (data instanceof JSONObject) {
            result = IssueTokenResult.readSessionFromJSON((JSONObject) data, appId);
        }
        return result;
    }

    /**
     * Parse JSON and return the Anonymous Session
     * @param json
     * @param appId
     * @return
     */
    protected static AnonymousSession readSessionFromJSON(JSONObject json, String appId) {
        AnonymousSession result = null;
        try {
            String zid = json.getString(IssueTokenResultKey.Zid);
            String token = json.getString(IssueTokenResultKey.Token);
            // expires is read as seconds; AnonymousSession turns it into milliseconds, so 1000
            // becomes 1000000 ms. org.json's getLong also accepts a numeric string.
            long expires = json.getLong(IssueTokenResultKey.Expires);

            result = new AnonymousSession(appId, zid, token, expires);
        } catch (JSONException e) {
            // Any one failed lookup discards the whole session rather than building a partial one.
            Log.e(LOG_TAG, "Exception parsing IssueTokenResult", e);
        }
        return result;
    }

}
