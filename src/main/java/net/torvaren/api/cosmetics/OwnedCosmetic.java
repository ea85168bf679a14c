/*
 * Records one ownership entry and normalizes its source on construction.
 */
package net.torvaren.api.cosmetics;

import java.util.Objects;

/**
 * One cosmetic a player owns, with where it came from and when. A missing source counts as
 * {@link CosmeticSource#PLUGIN}.
 *
 * @param id     the cosmetic id
 * @param source where the ownership came from
 * @param at     the grant time
 */
public record OwnedCosmetic(String id, CosmeticSource source, long at) {

  public OwnedCosmetic {
    // Only the id is checked; the grant time is a primitive and is kept as given.
    Objects.requireNonNull(id, "id");
    source = source == null ? CosmeticSource.PLUGIN : source;
  }

}
