/*
 * Looks up Android resource IDs by name at runtime through Resources.getIdentifier, so the SDK
 * does not need compile-time R constants. It also keeps hard-coded constants for a color and
 * several UI strings. Each AdResourceId pairs a resource name with its type and caches the integer
 * ID it resolves.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.util.AdLog;

interface AdResource {
    /**
     * Holds a name and type pair, such as "timer" and "layout", and resolves it lazily to an int
     * resource ID for the Context's package.
     */
    class AdResourceId {
        private static final String LOG_TAG = "AdResourceId";

        private final String mDefType;
        private final String mName;

        /**
         * Being private, this constructor can only be called inside AdResource, so the nested
         * interfaces below define the complete set of IDs.
         */
        private AdResourceId(String name, String defType) {
            mName = name;
            mDefType = defType;
        }

        /**
         * 0 is the "not yet resolved" sentinel, because getIdentifier returns 0 when no resource
         * matches.
         */
        private int mId = 0;

        /**
         * A lookup that fails leaves mId at 0, so every later call looks the resource up again and
         * logs once more; a lookup that succeeds is reused by every later call, whatever Context
         * that call passes in.
         */
        public int id(Context context) {
            if (mId == 0) {
                mId = context.getResources().getIdentifier(mName, mDefType, context.getPackageName());
            }
            if (mId == 0) {
                AdLog.d(LOG_TAG, "Unable to find resource: " + mDefType + "/" + mName);
            }
            return mId;
        }
    }

    interface raw {
        String RAW = "raw";

        /**
         * Interface fields are implicitly public static final, so every caller shares this single
         * instance and its cached ID.
         */
        AdResourceId w2e_congrats = new AdResourceId("w2e_congrats", "raw");

        AdResourceId w2e_congrats_default = new AdResourceId("w2e_congrats_default", "raw");

        AdResourceId zmraid = new AdResourceId("zmraid", "raw");

        AdResourceId mraid_ext = new AdResourceId("mraid_ext", "raw");

        AdResourceId mraid_internal = new AdResourceId("mraid_internal", "raw");
    }

    interface layout {
        String LAYOUT = "layout";

        AdResourceId power_bar = new AdResourceId("power_bar", "layout");

        AdResourceId timer = new AdResourceId("timer", "layout");

        AdResourceId redirect = new AdResourceId("redirect", "layout");
    }

    interface id {
        String ID = "id";

        AdResourceId powerBar = new AdResourceId("powerBar", "id");

        AdResourceId timerAnimationLayout = new AdResourceId("timerAnimationLayout", "id");

        AdResourceId timerAnimationView = new AdResourceId("timerAnimationView", "id");

        AdResourceId timerLabel = new AdResourceId("timerLabel", "id");

        AdResourceId timerLabelLayout = new AdResourceId("timerLabelLayout", "id");

        AdResourceId redirectButton = new AdResourceId("redirectButton", "id");
    }

    interface anim {
        String ANIM = "anim";

        AdResourceId timer_rotate = new AdResourceId("timer_rotate", "anim");

        AdResourceId fade_in = new AdResourceId("fade_in", "anim");

        AdResourceId fade_out = new AdResourceId("fade_out", "anim");
    }

    interface drawable {
        String DRAWABLE = "drawable";

        AdResourceId btn_close_on = new AdResourceId("btn_close_on", "drawable");

        AdResourceId btn_close_off = new AdResourceId("btn_close_off", "drawable");

        AdResourceId timer_circle = new AdResourceId("timer_circle", "drawable");
    }

    interface color {
        /**
         * An ARGB int with full alpha that is passed straight to setTextColor; it is not a
         * resource lookup.
         */
        int navy_blue = 0xFF264681;
    }

    interface string {
        /**
         * Literal English text that does not go through Android string resources, so it is not
         * localized.
         */
        String interstitial_loading_message = "Loading...";
        String default_w2e_confirm_dismiss_message = "Are you sure you want to exit? You won't get the reward.";
        String default_w2e_confirm_dismiss_stop_button = "Yes";
        String default_w2e_confirm_dismiss_resume_button = "No";
        String default_click_through_message = "Visit Site";
    }
}
