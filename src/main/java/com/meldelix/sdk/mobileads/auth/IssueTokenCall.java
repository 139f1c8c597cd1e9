/*
 * Describes one auth.issueToken request for the ApiCall base class. The constructor passes the
 * plugin and method names to the base class, and getParameters builds the JSON body from appId,
 * userId and password. createResult wraps the response in an IssueTokenResult, passing along the
 * same appId, which the parsed session then carries.
 */
package com.meldelix.sdk.mobileads.auth;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApiCall that issues a request for a auth.issueToken call.
 * 
 */
public class IssueTokenCall extends ApiCall<IssueTokenResult> {

    private static final String PLUGIN = "auth";
    private static final String METHOD = "issueToken";

    /**
     * Parameters for the request
     */
    interface IssueTokenCallParameter {
        /**
         * The appId.
         */
        public static final String AppId = "appId";
        /**
         * The userId
         */
        public static final String UserId = "userId";
        /**
         * Current users password for authentication
         */
        public static final String Password = "password";
    }
    
    private final String mAppId;
    private final String mUserId;
    private final String mPassword;
    
    public IssueTokenCall(String appId, String userId, String password) {
        super(PLUGIN, METHOD);
        this.mAppId = appId;
        this.mUserId = userId;
        this.mPassword = password;
    }
    
    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject parameters = new JSONObject();
        // For org.json, putting a null value removes the key, so a null appId, userId or password
        // is simply left out of the body.
        parameters.put(IssueTokenCallParameter.AppId, this.mAppId);
        parameters.put(IssueTokenCallParameter.UserId, this.mUserId);
        parameters.put(IssueTokenCallParameter.Password, this.mPassword);
        return parameters;
    }

    @Override
    public IssueTokenResult createResult(SimpleHttpResponse response) {
        // The appId is supplied from this call because the result parser reads only zid, token and
        // expires from the response.
        return new IssueTokenResult(response, this.mAppId);
    }

}
