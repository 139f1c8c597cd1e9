/*
 * Stand-in for the Unity player (com.unity3d.player.UnityPlayer of Unity's classes.jar), which only a running Unity
 * game provides. It holds the game's current Activity and takes the messages the plug-ins send to Unity's C# objects:
 * each one is kept, in the order received, and printed, so that a run or a test can read what Unity would get.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message received, as "object.method message". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Only recorded here; Unity calls the object's method.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + " " + message;
        messages.add(line);
        System.out.println("Unity <- " + line);
    }
}
