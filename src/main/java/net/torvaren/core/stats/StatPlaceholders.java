/*
 * Answers placeholder requests by parsing them with StatPlaceholder.parse and reading only the
 * service's cached data: cachedTop, cachedRank and cached. Formatting goes through the service,
 * using the locale the injected function returns for the player. Top requests need no player,
 * while value and rank requests do. Null is reserved for unrecognised requests, so a caller can
 * fall through to other handlers.
 */
package net.torvaren.core.stats;

import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Function;

import net.torvaren.api.stats.LeaderboardEntry;
import net.torvaren.api.stats.StatsService;

/// Serves stat and top placeholder requests from the cached values of the stats service.
public final class StatPlaceholders {

	private final StatsService stats;
	private final Function<UUID, Locale> locales;

	public StatPlaceholders(StatsService stats, Function<UUID, Locale> locales) {
		this.stats = stats;
		this.locales = locales;
	}

	/// Resolves a request; empty string is the answer whenever a required part is missing or the
	/// period is not offered by the service. Only a request that is not a stat request at all
	/// returns null.
	public String resolve(UUID player, String params) {
		Optional<StatPlaceholder> parsed = StatPlaceholder.parse(params);
		if (parsed.isEmpty()) return null;
		StatPlaceholder placeholder = parsed.get();
		// This check runs before any lookup, so an unoffered period yields "" for both kinds.
		if (!stats.periods().contains(placeholder.period())) return "";
		// The function must tolerate a null player, because top requests reach this line without
		// one.
		Locale locale = locales.apply(player);
		if (placeholder.kind() == StatPlaceholder.Kind.TOP) {
			Optional<LeaderboardEntry> entry = stats.cachedTop(placeholder.key(), placeholder.period())
					.flatMap(board -> board.entry(placeholder.position()));
			// VALUE falls into the default branch and is formatted. RANK never reaches here,
			// because parse does not produce it for top requests.
			return entry.map(found -> switch (placeholder.field()) {
				case NAME -> found.name();
				case UUID -> found.player().toString();
				case RAW -> Long.toString(found.value());
				default -> stats.format(placeholder.key(), found.value(), locale);
			}).orElse("");
		}
		// Value and rank requests are per player, so without a player they answer "".
		if (player == null) return "";
		if (placeholder.field() == StatPlaceholder.Field.RANK) {
			OptionalInt rank = stats.cachedRank(player, placeholder.key(), placeholder.period());
			return rank.isPresent() ? Integer.toString(rank.getAsInt()) : "";
		}
		// A player with no cached record reads as 0 and shows a formatted zero, whereas a missing
		// rank above yields "".
		long value = stats.cached(player).map(found -> found.value(placeholder.key(), placeholder.period())).orElse(0L);
		return placeholder.field() == StatPlaceholder.Field.RAW
				? Long.toString(value) : stats.format(placeholder.key(), value, locale);
	}
}
