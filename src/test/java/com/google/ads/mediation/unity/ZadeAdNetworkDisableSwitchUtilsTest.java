package com.google.ads.mediation.unity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZadeAdNetworkDisableSwitchUtilsTest {

    @Test
    public void notBlockedAndLoggedWhileTheSwitchCannotAnswer() {
        assertFalse(ZadeAdNetworkDisableSwitchUtils.isBlockedByZade("UnityAdapter"));
        assertTrue(ShadowLog.getLogsForTag("UnityAdapter").get(0).msg.startsWith("Failed to check"));
    }
}
