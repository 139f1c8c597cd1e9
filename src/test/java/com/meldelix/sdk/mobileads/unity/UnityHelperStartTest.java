/*
 * Starts the SDK twice on one host. With an empty app id, nothing reaches Unity or the server
 * within a second, and the SDK reports itself not started. With APP_ID, the session succeeds:
 * registerDevice, issueToken and assignments are the first calls, in that order, after which the
 * SDK requests the ZAP_MAD_CONFIGURATION slot.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UnityHelperStartTest {

    @Test
    public void startReachesTheServerAndEndsInSessionStartSuccess() throws Exception {
        UnityHost host = new UnityHost();

        // This start must fail silently; the same host is reused so the second start runs after
        // it.
        host.start("");
        host.runFor(1000);
        assertTrue(UnityPlayer.messages.isEmpty());
        assertTrue(host.server.getCalls().isEmpty());
        assertFalse(UnityHelper.isStarted());

        host.start(UnityHost.APP_ID);
        assertEquals("zade:Session start was successful!", host.waitFor("OnSessionStartSuccessful"));
        assertEquals(Arrays.asList("auth/registerDevice", "auth/issueToken", "optimize/v3/assignments"),
                host.server.getCalls().subList(0, 3));
        // This request may come after the success message, so the test waits for it rather than
        // asserting at once.
        assertTrue(host.waitUntil(() -> host.server.getRequestedSlots().contains("ZAP_MAD_CONFIGURATION")));
        assertTrue(UnityHelper.isStarted());
    }
}
