/*
 * Holds the outcome of one API call: the raw response plus either parsed JSON data or an error
 * type and message. The response constructor tries to parse the body and falls back to the
 * Error-Category and Error-Message headers. It then derives the two auth flags from the error
 * type. The second constructor builds the same state from given values and synthesizes a matching
 * response.
 */
package com.meldelix.sdk.mobileads.service;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResult
{
    static final String NO_RESPONSE_ERROR_TYPE = "NoResponseBody";
    static final String OK_STATUS_MESSAGE = "OK";
    private final SimpleHttpResponse mHttpResponse;
    private Object mData;
    private String mErrorType;
    private String mErrorMessage;
    private final boolean mAuthException;
    private final boolean mSessionExpired;

    public ApiResult(SimpleHttpResponse httpResponse)
    {
        mHttpResponse = httpResponse;

        try
        {
            JSONObject json = httpResponse.getBodyAsJSONObject("UTF-8");

            if(json == null)
            {
                // Take the error details from the response headers
                handleNoData();
            }
            else
            {
                mData = json;
            }
        }
        catch (JSONException | UnsupportedEncodingException exception)
        {
            // A parse or decoding failure leaves data null and records the exception's simple
            // class name, such as "JSONException", as the error type.
            mErrorType = exception.getClass().getSimpleName();
            mErrorMessage = exception.getMessage();
        }

        // The flags are computed after every branch, so they reflect whichever error type was set;
        // a null type gives false for both.
        mAuthException = isCoreAuthException(mErrorType);
        mSessionExpired = isAuthSessionExpired(mErrorType);
    }

    public ApiResult(Object data, String errorType, String errorMessage)
    {
        mData = data;
        mErrorType = errorType;
        mErrorMessage = errorMessage;
        mAuthException = isCoreAuthException(errorType);
        mSessionExpired = isAuthSessionExpired(errorType);
        // With data present, the stored response is a synthetic 200 "OK"; otherwise it is built
        // from the error type string.
        if (data != null)
        {
            mHttpResponse = new SimpleHttpResponse(200,
                    OK_STATUS_MESSAGE, null, null);
        }
        else
        {
            mHttpResponse = new SimpleHttpResponse(errorType);
        }
    }

    public SimpleHttpResponse getHttpResponse()
    {
        return mHttpResponse;
    }

    public String getErrorType()
    {
        return mErrorType;
    }

    public String getErrorMessage()
    {
        return mErrorMessage;
    }

    public Object getData()
    {
        return mData;
    }

    public boolean hasData()
    {
        return (mData != null);
    }

    public boolean hasCoreAuthExceptionError() {
        return mAuthException;
    }

    public boolean hasAuthSessionExpiredError()
    {
        return mSessionExpired;
    }

    public static boolean isCoreAuthException(String errCategory) {
        // The comparison ignores case, so "Core.AuthException" also matches. Calling
        // equalsIgnoreCase on the constant makes a null category return false.
        return ApiError.CoreAuthException.equalsIgnoreCase(errCategory);
    }

    public static boolean isAuthSessionExpired(String errCategory) {
        return ApiError.AuthSessionExpired.equalsIgnoreCase(errCategory);
    }

    protected void handleNoData()
    {
        mErrorType = getHeaderValue("Error-Category");
        mErrorMessage = getHeaderValue("Error-Message");

        // The generic type applies only when both headers are missing, with a message such as
        // "HttpResponse 500 Internal Server Error" taken from the status line.
        if (mErrorType == null && mErrorMessage == null)
        {
            mErrorType = NO_RESPONSE_ERROR_TYPE;
            mErrorMessage = "HttpResponse " + mHttpResponse.getStatusCode() + " " + mHttpResponse.getStatusMessage();
        }
    }

    private String getHeaderValue(String key)
    {
        List<String> headerValueList = mHttpResponse.getHeaderField(key);
        // Only the first value of a repeated header is used; a missing or empty list gives null.
        return (headerValueList != null && !headerValueList.isEmpty()) ? headerValueList.get(0) : null;
    }

    interface ApiError {
        String CoreAuthException = "core.authException";
        String AuthSessionExpired = "auth.sessionExpired";
    }
}
