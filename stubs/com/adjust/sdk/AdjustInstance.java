/*
 * Stand-in for the Adjust SDK's AdjustInstance (com.adjust.sdk:adjust-android). It keeps the install referrers it is sent.
 */
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdjustInstance {

    /** Every referrer sent, in order. */
    public final List<String> referrers = Collections.synchronizedList(new ArrayList<String>());

    AdjustInstance() {
    }

    public void sendReferrer(String referrer, Context context) {
        referrers.add(referrer);
    }
}
