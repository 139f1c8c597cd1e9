/*
 * Stand-in for com.chartboost.heliumsdk.domain.Keywords of Chartboost Mediation (Helium): the key-values sent with an
 * ad's auction. set() refuses a key longer than 64 or a value longer than 256 characters.
 */
package com.chartboost.heliumsdk.domain;

import java.util.HashMap;
import java.util.Map;

public class Keywords {

    private static final int MAX_KEY_LENGTH = 64;
    private static final int MAX_VALUE_LENGTH = 256;

    private final Map<String, String> mKeywords = new HashMap<>();

    public boolean set(String key, String value) {
        if (key == null || value == null || key.length() > MAX_KEY_LENGTH || value.length() > MAX_VALUE_LENGTH) {
            return false;
        }
        mKeywords.put(key, value);
        return true;
    }

    public Map<String, String> get() {
        return new HashMap<>(mKeywords);
    }
}
