/*
 * Pairs a required SocialResult with an optional clan snapshot, and success defers to that result.
 */
package net.torvaren.api.social;

import java.util.Objects;
import java.util.Optional;

/**
 * Outcome of a clan operation together with the affected clan snapshot, where one exists.
 */
public record ClanResult(SocialResult result, Optional<Clan> clan) {

    public ClanResult {
        Objects.requireNonNull(result, "result");
        // A null Optional is turned into empty, so clan() never returns null; of(result, null)
        // ends up empty too.
        clan = clan == null ? Optional.empty() : clan;
    }

    public static ClanResult of(SocialResult result) {
        return new ClanResult(result, Optional.empty());
    }

    public static ClanResult of(SocialResult result, Clan clan) {
        return new ClanResult(result, Optional.ofNullable(clan));
    }

    public boolean success() {
        return result.success();
    }
}
