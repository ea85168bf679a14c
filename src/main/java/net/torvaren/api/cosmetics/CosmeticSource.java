/*
 * Enumerates the origins of a cosmetic ownership and maps each one to a lowercase text id and
 * back.
 */
package net.torvaren.api.cosmetics;

import java.util.Locale;
import java.util.Optional;

/** Where a cosmetic ownership came from. */
public enum CosmeticSource {

  /** A purchase. */
  PURCHASE,
  /** Ownership by permission. */
  PERMISSION,
  /** A reward. */
  REWARD,
  /** A staff grant. */
  STAFF,
  /** A grant from another plugin. */
  PLUGIN;

  /** The lowercase id, {@code purchase}, {@code permission} and so on. */
  public String id() {
    return name().toLowerCase(Locale.ROOT);
  }

  /** The source behind an id, case-insensitive. Null and unknown ids answer empty. */
  public static Optional<CosmeticSource> byId(String id) {
    if (id == null) return Optional.empty();
    for (CosmeticSource source : values()) {
      // Input is stripped and compared ignoring case, so " Reward " finds REWARD; the constants
      // are scanned in declaration order.
      if (source.id().equalsIgnoreCase(id.strip())) return Optional.of(source);
    }
    return Optional.empty();
  }
}
