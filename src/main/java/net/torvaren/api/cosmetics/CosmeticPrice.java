/*
 * Describes a price as a currency id and an amount. The constructor normalizes the id, checks it
 * and requires a positive amount.
 */
package net.torvaren.api.cosmetics;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * What a cosmetic costs in one currency.
 *
 * @param currency currency id, e.g. {@code coins}, never empty
 * @param amount cost, at least 1
 */
public record CosmeticPrice(String currency, long amount) {

    private static final Pattern CURRENCY = Pattern.compile("[a-z0-9_-]{1,32}");

    public CosmeticPrice {
        // The id is stripped and lower-cased first, so " Coins " is stored as "coins". Null
        // becomes "", which fails the pattern.
        currency = currency == null ? "" : currency.strip().toLowerCase(Locale.ROOT);
        if (!CURRENCY.matcher(currency).matches()) {
            throw new IllegalArgumentException("'" + currency + "' is no currency id");
        }
        // A price of 0 is rejected, so there is no free price; a cosmetic without a price has
        // price null instead.
        if (amount <= 0) {
            throw new IllegalArgumentException("a price must be above 0");
        }
    }

    public static CosmeticPrice of(String currency, long amount) {
        return new CosmeticPrice(currency, amount);
    }
}
