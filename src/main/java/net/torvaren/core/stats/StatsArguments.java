/*
 * Maps the tokens of the stats command to a Show or a Usage result. The caller-supplied predicates
 * say whether a token is a known game or a known player, and `command` builds the reverse command
 * line for a panel state. The checks run in a fixed order: no tokens, too many tokens, the
 * game-for-sender form, then the player forms.
 */
package net.torvaren.core.stats;

import java.util.Locale;
import java.util.OptionalInt;
import java.util.function.Predicate;

/// Interprets the arguments of the stats command: a leading game that is not also a player name
/// selects the game form for the sender, any other first token names the player, optionally
/// followed by a game and a page.
public final class StatsArguments {

	/// The highest accepted page number.
	public static final int MAX_PAGE = 999;

	private StatsArguments() {
		// Only the static helpers are meant to be used; construction always throws.
		throw new AssertionError();
	}

	/// A parsed invocation: `player == null` means the sender, `game == null` the overview, and the
	/// page floors at 1.
	public record Show(String player, String game, int page) implements Result {
		public boolean self() {
			return player == null;
		}
	}

	/// Syntactically wrong arguments; the caller prints usage.
	public record Usage() implements Result {}

	/// A parsed invocation or a usage error.
	public sealed interface Result permits Show, Usage {}

	/// Parses `args` (the tokens after the base command).
	public static Result parse(String[] args, Predicate<String> games, Predicate<String> players) {
		if (args == null || args.length == 0) return new Show(null, null, 1);
		if (args.length > 3) return new Usage();
		// Games are tested in lowercase, while players are tested against the token as typed.
		String first = args[0].toLowerCase(Locale.ROOT);
		// For example, ["bedwars", "2"], where bedwars is a game and not a player, gives
		// Show(null, "bedwars", 2). A name that is both a game and a player is read as a player,
		// and three tokens never take this branch.
		if (args.length <= 2 && games.test(first) && !players.test(args[0])) {
			if (args.length == 1) return new Show(null, first, 1);
			OptionalInt page = page(args[1]);
			// A second token that is not a valid page is a usage error; it is not reread as a
			// player form.
			return page.isPresent() ? new Show(null, first, page.getAsInt()) : new Usage();
		}
		String player = args[0];
		if (args.length == 1) return new Show(player, null, 1);
		String second = args[1].toLowerCase(Locale.ROOT);
		if (args.length == 2) {
			OptionalInt page = page(second);
			// A registered game wins when both readings are possible; the three-token form always
			// disambiguates.
			if (page.isPresent() && !games.test(second)) return new Show(player, null, page.getAsInt());
			// Any second token that is not a usable page becomes the game, even one the games
			// predicate rejects. For example, ["Steve", "xyz"] gives Show("Steve", "xyz", 1).
			return new Show(player, second, 1);
		}
		OptionalInt page = page(args[2]);
		// In the three-token form the game is not checked against the games predicate; only the
		// page is validated.
		return page.isPresent() ? new Show(player, second, page.getAsInt()) : new Usage();
	}

	/// The command line matching a panel state.
	public static String command(String player, String game, int page) {
		StringBuilder command = new StringBuilder("/stats ").append(player);
		if (game != null) command.append(' ').append(game);
		// Page 1 is left out, which mirrors the default that `parse` applies.
		if (page > 1) command.append(' ').append(page);
		return command.toString();
	}

	private static OptionalInt page(String text) {
		// At most three digit characters keeps parseInt below 1000, so it cannot overflow. "000"
		// parses to 0 and is rejected by the range check.
		if (text == null || text.isEmpty() || text.length() > 3 || !text.chars().allMatch(Character::isDigit)) {
			return OptionalInt.empty();
		}
		int value = Integer.parseInt(text);
		return value < 1 || value > MAX_PAGE ? OptionalInt.empty() : OptionalInt.of(value);
	}
}
