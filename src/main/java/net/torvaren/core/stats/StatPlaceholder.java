/*
 * Turns one placeholder parameter string into a typed request holding kind, key, period, entry
 * position and field. `candidate` is a quick prefix test. `parse` lowercases the whole string,
 * strips the prefix and splits the rest on underscores, then hands the segments to `value` or
 * `top`; those two decide from the segment count which segment is the period. Every malformed
 * shape ends as an empty Optional rather than an exception, so callers read empty as "not a stat
 * request".
 */
package net.torvaren.core.stats;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.torvaren.api.stats.StatKeys;
import net.torvaren.api.stats.StatPeriod;

/// One parsed stat or top placeholder request.
/// Grammar (segments split on `_`): `stat_{key}[_{period}]`, `stat_{key}_{raw|rank}`,
/// `stat_{key}_{period}_{raw|rank}`, `top_{key}[_{period}]_{entry}_{name|value|raw|uuid}`.
/// A trailing token that names no [StatPeriod] is the field.
public record StatPlaceholder(Kind kind, String key, StatPeriod period, int position, Field field) {

	public static final String STAT_PREFIX = "stat_";
	public static final String TOP_PREFIX = "top_";

	/// Entry positions beyond this never parse.
	public static final int MAX_POSITION = 100;

	public enum Kind { VALUE, TOP }

	/// What a request wants out of the statistic: the formatted value, the raw number, the
	/// player's rank, or one field of a leaderboard entry.
	public enum Field { VALUE, RAW, RANK, NAME, UUID }

	/// Whether the request could be a stat request at all.
	public static boolean candidate(String params) {
		// A null request becomes the empty string and so never matches. Prefixes are compared
		// after Locale.ROOT lowercasing, so "STAT_" counts as well.
		String lower = params == null ? "" : params.toLowerCase(Locale.ROOT);
		return lower.startsWith(STAT_PREFIX) || lower.startsWith(TOP_PREFIX);
	}

	/// Parses one request; any request that is not a well-formed stat request (including unknown
	/// fields and out-of-range positions) parses to empty.
	public static Optional<StatPlaceholder> parse(String params) {
		if (params == null) return Optional.empty();
		String lower = params.toLowerCase(Locale.ROOT);
		if (lower.startsWith(STAT_PREFIX)) {
			// The limit of -1 keeps trailing empty segments. A trailing underscore therefore adds
			// an empty segment that must itself parse instead of being silently dropped.
			return value(List.of(lower.substring(STAT_PREFIX.length()).split("_", -1)));
		}
		if (lower.startsWith(TOP_PREFIX)) {
			return top(List.of(lower.substring(TOP_PREFIX.length()).split("_", -1)));
		}
		return Optional.empty();
	}

	/// `{key}`, `{key}_{period}`, `{key}_{raw|rank}`, `{key}_{period}_{raw|rank}`.
	private static Optional<StatPlaceholder> value(List<String> parts) {
		// At most three segments are allowed: key, period and field. The key must pass
		// StatKeys.valid before StatKeys.key normalizes it.
		if (parts.isEmpty() || parts.size() > 3 || !StatKeys.valid(parts.getFirst())) return Optional.empty();
		String key = StatKeys.key(parts.getFirst());
		if (parts.size() == 1) {
			return Optional.of(new StatPlaceholder(Kind.VALUE, key, StatPeriod.ALL_TIME, 0, Field.VALUE));
		}
		// The period lookup runs once and serves both the two- and three-segment shapes. A second
		// segment that names a period wins over reading it as a field.
		Optional<StatPeriod> period = StatPeriod.byId(parts.get(1));
		if (parts.size() == 2) {
			if (period.isPresent()) {
				return Optional.of(new StatPlaceholder(Kind.VALUE, key, period.get(), 0, Field.VALUE));
			}
			// For example, "stat_kills_rank" gives ["kills", "rank"]; if "rank" names no period,
			// this yields RANK with ALL_TIME and position 0.
			return valueField(parts.get(1)).map(field ->
					new StatPlaceholder(Kind.VALUE, key, StatPeriod.ALL_TIME, 0, field));
		}
		// With three segments the middle one must be a period, and the last must be raw or rank.
		// An explicit "value" field is not accepted in the stat form.
		if (period.isEmpty()) return Optional.empty();
		return valueField(parts.get(2)).map(field -> new StatPlaceholder(Kind.VALUE, key, period.get(), 0, field));
	}

	/// `{key}_{entry}_{field}`, `{key}_{period}_{entry}_{field}`.
	private static Optional<StatPlaceholder> top(List<String> parts) {
		// Three segments are key, entry and field; four insert a period after the key.
		if (parts.size() < 3 || parts.size() > 4 || !StatKeys.valid(parts.getFirst())) return Optional.empty();
		String key = StatKeys.key(parts.getFirst());
		StatPeriod period = StatPeriod.ALL_TIME;
		// `index` points at the entry segment, and it shifts to 2 when a period is present.
		int index = 1;
		if (parts.size() == 4) {
			Optional<StatPeriod> parsed = StatPeriod.byId(parts.get(1));
			if (parsed.isEmpty()) return Optional.empty();
			period = parsed.get();
			index = 2;
		}
		int position;
		try {
			// Non-numeric or int-overflowing text throws NumberFormatException and parses to
			// empty. A signed number such as "-1" parses but fails the range check below.
			position = Integer.parseInt(parts.get(index));
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
		// Positions are 1-based. For example, "top_kills_5_name" gives ["kills", "5", "name"],
		// index 1, position 5, NAME and ALL_TIME.
		if (position < 1 || position > MAX_POSITION) return Optional.empty();
		// The top fields differ from the value fields: "value" and "name" are accepted here,
		// "rank" is not.
		Optional<Field> field = switch (parts.get(index + 1)) {
			case "name" -> Optional.of(Field.NAME);
			case "value" -> Optional.of(Field.VALUE);
			case "raw" -> Optional.of(Field.RAW);
			case "uuid" -> Optional.of(Field.UUID);
			default -> Optional.empty();
		};
		// This copy exists because `period` is reassigned above, and the lambda can only capture
		// an effectively final local.
		StatPeriod chosen = period;
		return field.map(value -> new StatPlaceholder(Kind.TOP, key, chosen, position, value));
	}

	private static Optional<Field> valueField(String part) {
		return switch (part) {
			case "raw" -> Optional.of(Field.RAW);
			case "rank" -> Optional.of(Field.RANK);
			default -> Optional.empty();
		};
	}
}
