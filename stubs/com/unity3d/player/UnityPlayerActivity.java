/*
 * Stand-in for Unity's UnityPlayerActivity, the Activity a Unity game runs in. Here it is a plain Activity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {

    public UnityPlayerActivity() {
    }
}
