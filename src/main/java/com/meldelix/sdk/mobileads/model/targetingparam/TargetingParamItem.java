/*
 * Holds a map of ad-targeting keys to values, keeping the reference it was given and returning
 * that same map from its getter.
 */
package com.meldelix.sdk.mobileads.model.targetingparam;

import java.util.Map;

public class TargetingParamItem {
    private Map<String, String> targetingKeyValuePairs;

    public TargetingParamItem(Map<String, String> newTargetingKeyValuePairs) {
        targetingKeyValuePairs = newTargetingKeyValuePairs;
    }

    public Map<String, String> getTargetingKeyValuePairs() {
        return targetingKeyValuePairs;
    }
}
