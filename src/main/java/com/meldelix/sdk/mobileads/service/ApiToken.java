/*
 * Carries the credentials attached to API calls: a JSON token plus the network id, app id and auth
 * token that ApiCall turns into request headers. The five-argument constructor fills both the JSON
 * and the fields from the same inputs. The JSON constructor and createTokenFromJSON set only the
 * JSON, leaving the id at 0 and the strings null until the setters are used.
 */
package com.meldelix.sdk.mobileads.service;

import android.util.Log;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiToken
{
    static String LOG_TAG = ApiToken.class.getSimpleName();
    static String PARSE_ERROR = "Error parsing tokenJSON";

    private final JSONObject mToken;
    private int mSnid;
    private String mAppId;
    private String mAuthToken;

    public static interface SocialNetworkId
    {
        int Facebook = 1;
        int Gwf = 22;
        int Meldelix = 18;
        int Anonymous = 24;
        int ZLive = 104;
    }

    /**
     * A null or unparsable string returns null instead of throwing.
     */
    public static ApiToken createTokenFromJSON(String tokenJSON)
    {
        if (tokenJSON != null)
        {
            try
            {
                JSONObject tokenJSONObj = new JSONObject(tokenJSON);
                return new ApiToken(tokenJSONObj);
            }
            catch (JSONException exception)
            {
                // The exception message can echo the token text, so it is not logged
                Log.e(LOG_TAG, PARSE_ERROR);
            }
        }

        return null;
    }

    public ApiToken(int snid, String appId, String zid, String socialId, String authToken)
    {
        JSONObjectBuilder jsonObjectBuilder = new JSONObjectBuilder();
        jsonObjectBuilder.put(ApiTokenJson.AppId, appId);
        jsonObjectBuilder.put(ApiTokenJson.SocialNetworkId, snid);
        jsonObjectBuilder.put(ApiTokenJson.Zid, zid);

        // The setters later change only these fields; the JSON built below keeps the values given
        // here.
        mSnid = snid;
        mAppId = appId;
        mAuthToken = authToken;

        // A Facebook token nests the user id and access token in an object under the session key.
        // Any other network stores the auth token string directly under that key.
        if(snid == SocialNetworkId.Facebook)
        {
            JSONObjectBuilder authTokenJSONObjectBuilder = new JSONObjectBuilder();
            authTokenJSONObjectBuilder.put(ApiTokenJson.FacebookUserId, socialId);
            authTokenJSONObjectBuilder.put(ApiTokenJson.FacebookAccessToken, authToken);
            jsonObjectBuilder.put(ApiTokenJson.Session, authTokenJSONObjectBuilder.getJSONObject());
        }
        else
        {
            jsonObjectBuilder.put(ApiTokenJson.Session, authToken);
        }
        mToken = jsonObjectBuilder.getJSONObject();
    }

    public ApiToken(JSONObject token)
    {
        mToken = token;
    }

    public JSONObject getToken()
    {
        return mToken;
    }

    @Override
    public String toString()
    {
        // String.valueOf prints "null" for a null JSON object instead of throwing.
        return String.valueOf(mToken);
    }

    public int getSnid()
    {
        return mSnid;
    }

    public void setSnid(int snid)
    {
        mSnid = snid;
    }

    public String getAppId()
    {
        return mAppId;
    }

    public void setAppId(String appId)
    {
        mAppId = appId;
    }

    public String getAuthToken()
    {
        return mAuthToken;
    }

    public void setAuthToken(String authToken)
    {
        mAuthToken = authToken;
    }

    interface ApiTokenJson {
        String AppId = "a";
        String SocialNetworkId = "n";
        String Session = "s";
        String Zid = "u";
        String FacebookUserId = "user_id";
        String FacebookAccessToken = "access_token";
    }
}
