/*
 * Checks that the SDK still starts a session and goes on to request the configuration slot when
 * every token the server issues has already expired.
 */
package com.meldelix.sdk.mobileads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UnitySessionRefreshTest {

    @Test
    public void anExpiredSessionIsRefreshedBeforeTheNextCall() throws Exception {
        UnityHost host = new UnityHost();
        // A lifetime of -60 gives each issued token an expiry 60 seconds in the past.
        host.server.setTokenLifetimeSeconds(-60);

        host.start(UnityHost.APP_ID);
        assertEquals("zade:Session start was successful!", host.waitFor("OnSessionStartSuccessful"));
        assertTrue(host.waitUntil(() -> host.server.getRequestedSlots().contains("ZAP_MAD_CONFIGURATION")));
        // More than one issueToken call shows the expired token was replaced, not reused.
        assertTrue(Collections.frequency(host.server.getCalls(), "auth/issueToken") > 1);
    }
}
