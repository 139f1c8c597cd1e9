package com.meldelix.sdk.mobileads.auth;

import android.util.Log;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApiResult for the Result of the auth.registerDevice call.
 */
public class RegisterDeviceResult extends ApiResult {

    private static final String LOG_TAG = RegisterDeviceResult.class.getSimpleName();

    interface RegisterDeviceResultKey {
        /**
         * User Id
         */
        public static final String UserId = "userId";
    }
    
    private final String mUserId;

    /**
     * Create an RegisterDeviceResult
     * @param response
     */
    public RegisterDeviceResult(SimpleHttpResponse response) {
        super(response);
        // The user id is null when the data is not a JSON object or has no "userId".
        this.mUserId = readUserId(getData());
    }
    
    public String getUserId() {
        return this.mUserId;
    }

    /**
     * Extract the userId from a JSONObject
     * @param data
     * @return
     */
    public static String readUserId(Object data) {
        if (data instanceof JSONObject) {
            return readUserIdFromJSON((JSONObject) data);
        }
        return null;
    }
    
    /**
     * Parse JSON and return a userId
     * @param json
     * @return
     */
    public static String readUserIdFromJSON(JSONObject json) {
        String result="";
        try {
            // The initial "" is always overwritten, either by the parsed id or by null on failure.
            result = json.getString(RegisterDeviceResultKey.UserId);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception parsing RegisterDeviceResult", e);
            result = null;
        }
        return result;
    }
}
