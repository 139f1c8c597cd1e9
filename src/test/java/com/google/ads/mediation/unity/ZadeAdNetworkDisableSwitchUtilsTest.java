/*
 * Checks that ZadeAdNetworkDisableSwitchUtils.isBlockedByZade reports an adapter class name as
 * blocked exactly while that name is in GAMMediator's network disable list.
 */
package com.google.ads.mediation.unity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.mobileads.GAMMediator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZadeAdNetworkDisableSwitchUtilsTest {

    @Test
    public void blockedOnlyWhileTheMediatorDisablesTheAdapter() {
        String adapter = "com.google.ads.mediation.unity.UnityMediationAdapter";
        assertFalse(ZadeAdNetworkDisableSwitchUtils.isBlockedByZade(adapter));

        GAMMediator.getNetworkDisableList().add(adapter);
        assertTrue(ZadeAdNetworkDisableSwitchUtils.isBlockedByZade(adapter));
        // The list comes from a static accessor and outlives this test, so it is cleared to keep
        // the adapter from staying blocked in later tests.
        GAMMediator.getNetworkDisableList().clear();
    }
}
