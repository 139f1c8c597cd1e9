package com.meldelix.sdk.mobileads.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's attributes sent with the EOS assignments request (as "request.custom.&lt;key&gt;") and
 * with every ad engine call (as "custom.&lt;key&gt;"). The attributes are copied, so the SDK can
 * add its own (game_version) to them.
 */
public class EOSContext {

    private final Map<String, String> mAttributes;

    public EOSContext(Map<String, String> attributes) {
        mAttributes = new HashMap<>(attributes);
    }

    public Map<String, String> getAttributes() {
        return mAttributes;
    }
}
