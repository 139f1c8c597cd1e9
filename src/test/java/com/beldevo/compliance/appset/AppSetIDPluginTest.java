/*
 * Checks the load states of AppSetIDPlugin. preLoad starts an asynchronous load that leaves the
 * plugin loading but not loaded. Idling the main looper completes it with a non-null id of app
 * scope. A second preLoad neither starts loading again nor changes the id.
 */
package com.beldevo.compliance.appset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.appset.AppSetIdInfo;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSetIDPluginTest {

    @Test
    public void preLoadLoadsTheIdAndScopeOnce() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        AppSetIDPlugin.preLoad();
        assertTrue(AppSetIDPlugin.isLoading());
        assertFalse(AppSetIDPlugin.isLoaded());

        // The load result arrives on the main looper, so until it is idled the plugin stays in the
        // loading state asserted above.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSetIDPlugin.isLoaded());
        assertFalse(AppSetIDPlugin.isLoading());
        assertFalse(AppSetIDPlugin.isFailed());
        String id = AppSetIDPlugin.getId();
        assertNotNull(id);
        assertEquals(AppSetIdInfo.SCOPE_APP, AppSetIDPlugin.getScope());

        // This second call comes after a successful load, so isLoading staying false shows that no
        // new load starts and the stored id is kept.
        AppSetIDPlugin.preLoad();
        assertFalse(AppSetIDPlugin.isLoading());
        assertEquals(id, AppSetIDPlugin.getId());
    }
}
