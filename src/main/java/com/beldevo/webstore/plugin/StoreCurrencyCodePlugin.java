/*
 * Maps between the device locale and ISO 4217 currency codes using java.util.Currency, and returns
 * null when nothing matches.
 */
package com.beldevo.webstore.plugin;

import java.util.Currency;
import java.util.Locale;

public class StoreCurrencyCodePlugin {
    public static String getCurrencyCodeStringFromLocale() {
        Currency currency;
        try {
            // getInstance throws for locales with no supported country, such as a language-only
            // "en" locale. That case is turned into a null result.
            currency = Currency.getInstance(Locale.getDefault());
        } catch (Exception e) {
            currency = null;
        }
        String code = currency != null ? currency.getCurrencyCode() : null;
        return code;
    }

    public static String findLocaleByCurrencyCode(String currencyCode) {
        for (Locale locale : Locale.getAvailableLocales()) {
            Currency currency;
            try {
                currency = Currency.getInstance(locale);
            } catch (Exception e) {
                currency = null;
            }

            // The first locale in getAvailableLocales order wins. A null currencyCode never
            // matches, so the method then returns null.
            if (currency != null && currency.getCurrencyCode().equals(currencyCode)) {
                // The result is language and country joined by an underscore, for example "de_DE".
                return locale.getLanguage() + "_" + locale.getCountry();
            }
        }
        return null;
    }
}
