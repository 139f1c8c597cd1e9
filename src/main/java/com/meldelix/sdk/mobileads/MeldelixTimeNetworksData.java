/*
 * Keeps, in static fields, the last reported networks map and time to init as text, read back
 * through the shared instance.
 */
package com.meldelix.sdk.mobileads;

import java.util.Map;

public class MeldelixTimeNetworksData {

    final static MeldelixTimeNetworksData INSTANCE = new MeldelixTimeNetworksData();

    private static String networks;
    private static String timeToInit;

    public static MeldelixTimeNetworksData getInstance() {return INSTANCE;}

     /**
      * If either argument is null, neither value changes. Otherwise both are replaced by their
      * toString text, e.g. a time of 1500L becomes "1500".
      */
     public static void setTimeAndNetworks(Map<String, Object> incomingNetworks, Long incomingTimeToInit) {
         if (incomingNetworks == null || incomingTimeToInit == null)
             return;

         networks = incomingNetworks.toString();
         timeToInit = incomingTimeToInit.toString();
    }

    public String getTimeToInit() {
        return timeToInit;
    }

    public String getNetworks() {
        return networks;
    }
}
