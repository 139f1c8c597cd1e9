/*
 * Stand-in for the Adjust SDK's Adjust (com.adjust.sdk:adjust-android): the holder of the default AdjustInstance.
 */
package com.adjust.sdk;

public class Adjust {

    private static AdjustInstance sDefaultInstance;

    public static synchronized AdjustInstance getDefaultInstance() {
        if (sDefaultInstance == null) {
            sDefaultInstance = new AdjustInstance();
        }
        return sDefaultInstance;
    }
}
