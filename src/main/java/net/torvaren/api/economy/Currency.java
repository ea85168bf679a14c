/*
 * Normalizes currency ids to lowercase and validates them, giving value equality so that an id in
 * any case equals the built-in constant.
 */
package net.torvaren.api.economy;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A currency in the economy domain. Custom currencies are created via
 * {@code Currency.of("gems")} and used with
 * {@link EconomyService#deposit},
 * {@link EconomyService#withdraw} and
 * {@link EconomyService#balance}.
 *
 * <p>Built-in: {@link #COINS} and {@link #GEMS}.</p>
 *
 * <p>Currency ids, lowercased, must match {@code [a-z0-9_-]{1,32}}.</p>
 */
public record Currency(String id) {

  /**
   * Underscores and hyphens are allowed anywhere, including first.
   */
  private static final java.util.regex.Pattern ID = java.util.regex.Pattern.compile("[a-z0-9_-]{1,32}");
  public static final Currency COINS = new Currency("coins");
  public static final Currency GEMS = new Currency("gems");

  public Currency {
    Objects.requireNonNull(id, "id");
    // Locale.ROOT keeps lowercasing independent of the default locale. Whitespace is not stripped,
    // so " coins" fails the pattern.
    id = id.toLowerCase(Locale.ROOT);
    if (!ID.matcher(id).matches()) {
      throw new IllegalArgumentException("invalid currency id: " + id);
    }
  }

  public static Currency of(String id) {
    return new Currency(id);
  }

  /** Translation key for the currency name (e.g. {@code currency.coins}). */
  public String messageKey() {
    // Uses the normalized id: Currency.of("GEMS") yields "currency.gems".
    return "currency." + id;
  }
}
