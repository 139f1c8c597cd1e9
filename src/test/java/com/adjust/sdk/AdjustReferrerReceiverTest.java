/*
 * Checks under Robolectric that install-referrer broadcasts reach the Adjust default instance only
 * when they carry a referrer extra. One broadcast with a referrer and one without are sent, and
 * afterward the instance's referrers list must hold just the one referrer string.
 */
package com.adjust.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdjustReferrerReceiverTest {

    @Test
    public void installReferrerBroadcastReachesAdjustOnlyWithAReferrer() {
        Context context = RuntimeEnvironment.getApplication();
        Intent withReferrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=store&utm_campaign=launch");

        context.sendBroadcast(withReferrer);
        // This intent has no referrer extra, so the singleton-list check fails if it adds any
        // entry, null included.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        // The broadcasts are delivered on the main looper, so it is idled to run the receivers
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("utm_source=store&utm_campaign=launch"),
                Adjust.getDefaultInstance().referrers);
    }
}
