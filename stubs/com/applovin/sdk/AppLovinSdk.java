/*
 * Stand-in for the AppLovin SDK's AppLovinSdk (com.applovin:applovin-sdk). initializeSdk records each initialisation
 * with the context it was given.
 */
package com.applovin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppLovinSdk {

    /** The context of every initialisation, in order. */
    public static final List<Context> initializedContexts = Collections.synchronizedList(new ArrayList<Context>());

    public static void initializeSdk(Context context) {
        initializedContexts.add(context);
    }
}
