/*
 * Checks that DeliveryFailureException keeps what it is built with: the message and cause given to
 * the two-argument constructor, or the message alone given to the one-argument constructor.
 */
package com.bugsnag.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DeliveryFailureExceptionTest {

    @Test
    public void keepsItsMessageAndCause() {
        IOException cause = new IOException("timeout");
        DeliveryFailureException e = new DeliveryFailureException("Request failed", cause);

        assertEquals("Request failed", e.getMessage());
        // assertSame requires the very same cause instance, not a copy or a wrapper.
        assertSame(cause, e.getCause());
        assertEquals("No connection", new DeliveryFailureException("No connection").getMessage());
    }
}
