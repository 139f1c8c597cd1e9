/*
 * Describes one auth.registerDevice request for the ApiCall base class, with the password as its
 * only JSON parameter. Its response is wrapped in a RegisterDeviceResult, which extracts the
 * userId.
 */
package com.meldelix.sdk.mobileads.auth;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApiCall that invokes auth.registerDevice.
 */
public class RegisterDeviceCall extends ApiCall<RegisterDeviceResult> {
    
    private static final String PLUGIN = "auth";
    private static final String METHOD = "registerDevice";
    
    /**
     * Parameters for the request
     */
    interface RegisterDeviceCallParameter {
        /**
         * Current users password for authentication
         */
        public static final String Password = "password";
    }
    
    private final String mPassword;

    /**
     * RegisterDeviceCall with the given password.
     * @param password
     */
    public RegisterDeviceCall(String password) {
        super(PLUGIN, METHOD);
        this.mPassword = password;
    }
    
    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject parameters = new JSONObject();
        // A null password removes the key, so the body is then an empty JSON object.
        parameters.put(RegisterDeviceCallParameter.Password, mPassword);
        return parameters;
    }

    @Override
    public RegisterDeviceResult createResult(SimpleHttpResponse response) {
        // The result parses the userId from the response data when it is constructed.
        return new RegisterDeviceResult(response);
    }
}
