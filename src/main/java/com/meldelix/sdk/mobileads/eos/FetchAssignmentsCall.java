/*
 * Builds the request for the optimize plugin's v3 assignments method. The request carries the API
 * token and app id, and its JSON parameters describe the player, the client, custom attributes and
 * the experiments to resolve. createResult turns the HTTP response into a FetchAssignmentsResult.
 */
package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.service.ApiToken;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchAssignmentsCall extends ApiCall<FetchAssignmentsResult> {

    private static final String PLUGIN = "optimize";
    private static final String METHOD = "assignments";
    private static final String VERSION = "v3";

    private final String mPlayerId;
    private final int mClientId;

    private final List<String> mExperiments;
    private final Map<String,String> mGameAttributes, mZADEAttributes;

    public FetchAssignmentsCall(ApiToken token, String appId, String playerId, int clientId,
                                final Map<String, String> gameAttributes, Map<String,String>zadeAttributes,
                                List<String> experiments) {
        super(PLUGIN, METHOD, VERSION);
        setToken(token);
        mPlayerId = playerId;
        mClientId = clientId;
        mGameAttributes = gameAttributes;
        mZADEAttributes = zadeAttributes;
        mExperiments = experiments;
        setOverrideAppId(appId);
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject params = new JSONObject();
        // The player id is sent twice, under both "playerId" and "zid".
        params.put(FetchAssignmentsParameterKey.PlayerId, mPlayerId);
        params.put(FetchAssignmentsParameterKey.ZID, mPlayerId);
        params.put(FetchAssignmentsParameterKey.ClientId, mClientId);

        // Both attribute maps are merged into one object with each key prefixed; for example, the
        // game attribute level=5 becomes "request.custom.level":"5". Zade attributes are written
        // after game attributes, so when both maps share a key, the zade value replaces the game
        // value.
        JSONObject attributes = new JSONObject();
        if(mGameAttributes!=null) {
            for (String key : mGameAttributes.keySet()) {
                final String attributesKey = FetchAssignmentsParameterKey.AttributesKeyPrefix + key;
                attributes.put(attributesKey, mGameAttributes.get(key));
            }
        }
        if(mZADEAttributes!=null) {
            for (String key : mZADEAttributes.keySet()) {
                final String attributesKey = FetchAssignmentsParameterKey.AttributesKeyPrefix + key;
                attributes.put(attributesKey, mZADEAttributes.get(key));
            }
        }

        // The attributes object is left out entirely when both maps are null or empty.
        if (attributes.length() > 0) {
            params.put(FetchAssignmentsParameterKey.Attributes, attributes);
        }
        // Each experiment name becomes an object {"experiment": name} in an array under
        // "assignments". A null or empty list leaves the key out.
        if(mExperiments!=null&&mExperiments.size()>0) {
            JSONArray experiments = new JSONArray();
            for (String experiment: mExperiments) {
                JSONObject experimentObj = new JSONObject();
                experimentObj.put(FetchAssignmentsParameterKey.Experiment, experiment);
                experiments.put(experimentObj);
            }
            params.put(FetchAssignmentsParameterKey.Assignments, experiments);
        }
        return params;
    }

    @Override
    public FetchAssignmentsResult createResult(SimpleHttpResponse httpResponse) {
        return new FetchAssignmentsResult(httpResponse);
    }

    /**
     * JSON field names used in the request body.
     */
    interface FetchAssignmentsParameterKey {
        String PlayerId = "playerId";
        String ZID = "zid";
        String ClientId = "clientId";

        String Attributes = "attributes";
        String AttributesKeyPrefix = "request.custom.";
        String AppId = "app-id";
        String Assignments = "assignments";
        String Experiment = "experiment";
    }
}
