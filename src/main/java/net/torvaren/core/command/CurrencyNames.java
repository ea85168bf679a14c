/*
 * Names a currency in a language through its currency.<id> message key. A currency whose key is
 * missing from the language files (the raw text comes back as the key itself) is named by its id.
 */
package net.torvaren.core.command;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.locale.LocaleService;

/** Display names of currencies. */
public final class CurrencyNames {

    private CurrencyNames() {
        throw new AssertionError();
    }

    public static Component render(LocaleService locale, Currency currency, Locale language) {
        String key = currency.messageKey();
        return locale.raw(key, language).equals(key) ? Component.text(currency.id()) : locale.render(key, language);
    }
}
