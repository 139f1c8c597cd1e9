package com.meldelix.sdk.mobileads.model.targetingparam;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads a line item's targeting JSON {@code {"<mediation provider>": {key: value, ...}, ...}}
 * into a map of provider to {@link TargetingParamItem}.
 */
public class TargetingParamSerializer {
    static final String LOG_TAG = TargetingParamSerializer.class.getSimpleName();

    /**
     * @param json the targeting JSON, or null
     * @return the items keyed by mediation provider, or null when json is null
     */
    public Map<String, TargetingParamItem> fromJSON(JSONObject json) {
        if (json == null) {
            return null;
        }

        Map<String, TargetingParamItem> targeting = new HashMap<>();
        Iterator<String> providers = json.keys();
        while (providers.hasNext()) {
            String provider = providers.next();
            JSONObject pairsJson = json.optJSONObject(provider);
            if (pairsJson == null) {
                AdLog.e(LOG_TAG, "Failed to get json value for key " + provider);
                continue;
            }

            Map<String, String> pairs = new HashMap<>();
            Iterator<String> keys = pairsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                pairs.put(key, pairsJson.optString(key));
            }
            targeting.put(provider, new TargetingParamItem(pairs));
        }

        return targeting;
    }
}
