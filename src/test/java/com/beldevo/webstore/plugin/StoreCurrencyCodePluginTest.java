/*
 * Checks both lookups of StoreCurrencyCodePlugin. It expects the currency code of the default
 * locale, and null for a locale with no country. It also expects a language_COUNTRY locale whose
 * currency has the given code, and null for a code no locale uses.
 */
package com.beldevo.webstore.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Currency;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreCurrencyCodePluginTest {

    @Test
    public void currencyCodeOfTheLocaleAndALocaleOfTheCode() {
        Locale.setDefault(Locale.JAPAN);
        assertEquals("JPY", StoreCurrencyCodePlugin.getCurrencyCodeStringFromLocale());
        // a locale with a language only has no currency
        Locale.setDefault(Locale.ENGLISH);
        assertNull(StoreCurrencyCodePlugin.getCurrencyCodeStringFromLocale());

        // Any country using euros may be found, so the test checks the currency of the returned
        // locale rather than a fixed locale.
        String[] found = StoreCurrencyCodePlugin.findLocaleByCurrencyCode("EUR").split("_");
        assertEquals("EUR", Currency.getInstance(new Locale(found[0], found[1])).getCurrencyCode());

        assertNull(StoreCurrencyCodePlugin.findLocaleByCurrencyCode("XYZ"));
    }
}
