/*
 * Checks FacebookUtils.setLDU. The value 2 sets the data processing options to the single "LDU"
 * option, with country 1 and state 1000, and the value 1 clears the options again.
 */
package com.beldevo.utils.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.facebook.ads.AdSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookUtilsTest {

    @Test
    public void setLDUTurnsLimitedDataUseOnWhenDeclinedAndOffWhenAccepted() {
        FacebookUtils.setLDU(2);
        assertArrayEquals(new String[] {"LDU"}, AdSettings.dataProcessingOptions);
        assertEquals(1, AdSettings.dataProcessingCountry);
        assertEquals(1000, AdSettings.dataProcessingState);

        // The country and state are not checked after the options are cleared.
        FacebookUtils.setLDU(1);
        assertArrayEquals(new String[0], AdSettings.dataProcessingOptions);
    }
}
