package com.meldelix.sdk.mobileads.gamintegration;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class GAMUtils {

    /**
     * Converts keywords of the form "key1:value1,key2:value2" into a map of GAM custom targeting.
     * A pair without a key is skipped; a value may itself hold ':'.
     */
    public static Map<String, String> convertGAMKeywordsToMap(final String keywords) {
        final Map<String, String> map = new HashMap<>();
        if (TextUtils.isEmpty(keywords)) {
            return map;
        }

        for (final String pair : keywords.split(",")) {
            final int separator = pair.indexOf(':');
            if (separator > 0) {
                map.put(pair.substring(0, separator).trim(), pair.substring(separator + 1).trim());
            }
        }
        return map;
    }
}
