/*
 * Base class for one JSON-over-POST request; subclasses supply the parameters object and turn the
 * HTTP response into a typed result. The URL is fixed at construction from the static default base
 * plus plugin, optional version and method. execute returns the request object at once, then on an
 * executor thread builds the body and token headers, sends synchronously, wraps any failure as a
 * response, and runs createResult and postExecute. Headers are built later on that thread, so set
 * the token and app-id override before execute.
 */
package com.meldelix.sdk.mobileads.service;

import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.AsyncExecutionBlock;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiCall<Result extends ApiResult>
{
    private static final String LOG_TAG = ApiCall.class.getSimpleName();
    /**
     * This mutable base is read only when an ApiCall is constructed, so changing it affects calls
     * created afterwards, not existing ones.
     */
    private static String DEFAULT_URL = "https://api.service.example/";
    private static final String MELDELIX_API_URL = "https://api.service.example/";

    private static final String HTTP_METHOD = "POST";

    private static final String CONTENT_TYPE = "application/json; charset=utf-8";
    private final String mPlugin;
    private final String mMethod;
    private final String mVersion;
    private ApiToken mToken;
    private String mOverrideAppId;
    private String mURL = DEFAULT_URL;
    private int mConnectionTimeoutOverride;

    public static String getDefaultURL()
    {
        return DEFAULT_URL;
    }

    /**
     * Sets the default URL used by new API calls; empty values are ignored
     * @param url
     */
    public static void setDefaultURL(String url)
    {
        if (!TextUtils.isEmpty(url))
        {
            DEFAULT_URL = url;
        }
    }

    public ApiCall(String plugin, String method)
    {
        this(plugin, method, null);
    }

    public ApiCall(String plugin, String method, String version)
    {
        mPlugin = plugin;
        mMethod = method;
        mVersion = version;
        // The plugin is appended with no separator, so the base URL must end with "/". For plugin
        // "ads", version "v2" and method "load", the URL becomes base + "ads/v2/load"; with a null
        // version it is base + "ads/load".
        mURL+= plugin;

        if (version != null)
        {
            mURL += "/" + version;
        }

        mURL+= ("/" + method);
    }

    public String getPlugin()
    {
        return mPlugin;
    }

    public String getMethod()
    {
        return mMethod;
    }

    public abstract JSONObject getParameters() throws JSONException;

    public abstract Result createResult(SimpleHttpResponse httpResponse);

    public ApiToken getToken()
    {
        return mToken;
    }

    public void setToken(ApiToken token)
    {
        mToken = token;
    }

    public void setOverrideAppId(String appId)
    {
        mOverrideAppId = appId;
    }

    public String getURL()
    {
        return mURL;
    }

    public void setURL(String url)
    {
        mURL = url;
    }

    /**
     * Allows the connection timeout to be overridden
     * @param newTimeout
     */
    public void setConnectionTimeout(int newTimeout)
    {
        this.mConnectionTimeoutOverride = newTimeout;
    }

    public SimpleHttpRequest execute(CompletionBlock<Result> block)
    {
        Executor executor = ServiceThreadPoolExecutor.getSharedThreadPool();
        return execute(executor, block);
    }

    public SimpleHttpRequest execute(Executor executor, CompletionBlock<Result> block)
    {
        final ApiCall<Result> self = this;
        // The request is created and returned before its body or headers exist, so the caller
        // holds it while the worker is still filling it in.
        final SimpleHttpRequest httpRequest = new SimpleHttpRequest(mURL, HTTP_METHOD);

        executor.execute(new AsyncExecutionBlock<Result>(block)
        {
            @Override
            protected Result execute()
            {
                SimpleHttpResponse httpResponse;

                try
                {
                    byte[] bytes;
                    Map headerMap;
                    bytes = buildRequestBody();
                    httpRequest.setBody(bytes);

                    headerMap = buildRequestHeader();
                    httpRequest.setHeaderMap(headerMap);
                    // A zero or negative override leaves the request's own timeout in place.
                    if(mConnectionTimeoutOverride > 0)
                    {
                        httpRequest.setConnectionTimeout(mConnectionTimeoutOverride);
                    }
                    httpResponse = httpRequest.executeSynchronously();
                }
                catch (Exception exception)
                {
                    // Any failure while building or sending becomes an error response, so
                    // createResult still runs and a result is still produced.
                    Log.w(LOG_TAG, "Exception creating httpRequest for call " + mPlugin + "." +  mMethod, exception);
                    httpResponse = new SimpleHttpResponse(exception);
                }

                Result result = createResult(httpResponse);
                postExecute(result);
                return result;
            }

        });

        return httpRequest;
    }

    protected byte[] buildRequestBody() throws JSONException, UnsupportedEncodingException
    {
        JSONObject parameters = getParameters();
        // A null parameters object is sent as an empty JSON object.
        String bodyText = (parameters != null) ? parameters.toString() : "{}";
        return bodyText.getBytes("UTF-8");
    }

    protected Map buildRequestHeader()
    {
        Map headerMap = new HashMap();
        headerMap.put(Header.Accept_Encoding, "gzip");
        headerMap.put(Header.Content_Type, CONTENT_TYPE);

        // Without a token, only the encoding and content-type headers are sent.
        if (mToken == null)
        {
            return headerMap;
        }

        headerMap.put(Header.Authorization, mToken.getAuthToken());

        //Use overridden AppId if we have one
        String appId = (mOverrideAppId != null) ? mOverrideAppId : mToken.getAppId();
        headerMap.put(Header.App_Id, appId);

        // The network id is sent as decimal text; for example, 18 becomes "18".
        headerMap.put(Header.Network_Id, String.valueOf(mToken.getSnid()));
        return headerMap;
    }

    /**
     * Hook run on the worker thread after the result is built and before it is returned; the
     * default does nothing.
     */
    protected void postExecute(Result result)
    {

    }

    interface Header
    {
        String Accept_Encoding = "Accept-Encoding";
        String Content_Type = "Content-Type";
        String Authorization = "Authorization";
        String App_Id = "App-Id";
        String Network_Id = "Network-Id";
    }
}
