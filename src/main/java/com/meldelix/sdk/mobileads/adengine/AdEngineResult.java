package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Success means only that the response data is a JSON object; it says nothing about the HTTP
 * status or the "errors" array.
 */
public class AdEngineResult extends ApiResult {

    private final JSONObject mClientStorageUpdates;
    private final boolean mIsSuccess;
    private JSONArray mErrors;



    /**
     * Construct an ad engine result with the given http response.
     *
     * @param httpResponse http response
     */
    public AdEngineResult(SimpleHttpResponse httpResponse) {
        super(httpResponse);

        JSONObject updates = null;
        // The storage updates and errors stay null unless the data is a JSON object.
        Object data = getData();
        boolean isSuccess = data instanceof JSONObject;

        if (isSuccess) {
            JSONObject result = (JSONObject) data;
            updates = readClientStorageUpdates(result);
            mErrors = result.optJSONArray(AdEngineResultKey.Errors);
        }

        mClientStorageUpdates = updates;
        mIsSuccess = isSuccess;
    }

    /**
     * Construct an ad engine result with the given data, error type, and error message.
     *
     * @param data the JSON data
     * @param errorType the error type
     * @param errorMessage the error message
     */
    public AdEngineResult(Object data, String errorType, String errorMessage) {
        super(data, errorType, errorMessage);

        JSONObject updates = null;
        // Same rules as the response constructor, applied to data supplied directly.
        boolean isSuccess = data instanceof JSONObject;

        if (isSuccess) {
            JSONObject result = (JSONObject) data;
            updates = readClientStorageUpdates(result);
            mErrors = result.optJSONArray(AdEngineResultKey.Errors);
        }

        mClientStorageUpdates = updates;
        mIsSuccess = isSuccess;
    }

    public JSONObject getClientStorageUpdates() {
        return this.mClientStorageUpdates;
    }

    public boolean isSuccess() {
        return this.mIsSuccess;
    }


    //
    // Internal
    //

    public static JSONObject readClientStorageUpdates(JSONObject resultJSON)
    {
        return resultJSON.optJSONObject(AdEngineResultKey.ClientStorage);
    }

    interface AdEngineResultKey {
        String ClientStorage = "clientStorage";
        String Errors = "errors";
    }

    //
    // Accessors
    //

    public JSONArray getErrors() {
        return mErrors;
    }

}
