/*
 * Decides which plain /cosmetics subcommands a sender may see and run, from a permission predicate
 * plus the hide flag. allowed is the single rule: visible filters the listing order through it,
 * and suggestions combines visible with category ids. Help output, tab completion and execution
 * therefore agree. PLAY is in the listing order, so visible and suggestions offer it whenever
 * allowed permits it.
 */
package net.torvaren.core.cosmetics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * The plain subcommands of {@code /cosmetics}, the ones that do not open a menu, and who may
 * use them.
 */
public record CosmeticSubCommands(boolean hide) {

	public static final String USE_PERMISSION = "torvaren.command.cosmetics";
	public static final String GIVE_PERMISSION = "torvaren.command.cosmetics.give";
	public static final String TAKE_PERMISSION = "torvaren.command.cosmetics.take";
	public static final String PLAY_PERMISSION = "torvaren.command.cosmetics.play";

	public static final String HIDE = "hide";
	public static final String GIVE = "give";
	public static final String TAKE = "take";
	public static final String PLAY = "play";
	public static final String HELP = "help";

	/** Every subcommand enabled. */
	public static final CosmeticSubCommands ALL = new CosmeticSubCommands(true);

	// The order the subcommands are listed in
	private static final List<String> ORDER = List.of(HIDE, GIVE, TAKE, PLAY, HELP);

	/** Whether this subcommand runs for someone with these permissions. */
	public boolean allowed(String action, Predicate<String> permissions) {
		return switch (action) {
			// hide needs both the enabled flag and the base use permission. help is always
			// allowed, and any other word is refused.
			case HIDE -> hide && permissions.test(USE_PERMISSION);
			case GIVE -> permissions.test(GIVE_PERMISSION);
			case TAKE -> permissions.test(TAKE_PERMISSION);
			case PLAY -> permissions.test(PLAY_PERMISSION);
			case HELP -> true;
			default -> false;
		};
	}

	/** Whether this sender may open the menu. */
	public boolean opens(Predicate<String> permissions) {
		return permissions.test(USE_PERMISSION);
	}

	/** What this sender may use, in listing order. */
	public List<String> visible(Predicate<String> permissions) {
		List<String> visible = new ArrayList<>();
		for (String action : ORDER) {
			if (allowed(action, permissions)) {
				visible.add(action);
			}
		}
		// Returns an unmodifiable copy so callers cannot change the list.
		return List.copyOf(visible);
	}

	/**
	 * What tab completion offers: the category ids first when the sender may open the menu, then
	 * the subcommands they may use, each matching the typed prefix.
	 */
	public List<String> suggestions(Predicate<String> permissions, String typed, List<String> categories) {
		// A null prefix becomes "", which matches every category id and action. Candidates are
		// compared as given against the lowercased prefix.
		String start = typed == null ? "" : typed.toLowerCase(Locale.ROOT);
		List<String> found = new ArrayList<>();
		if (opens(permissions)) {
			for (String category : categories) {
				if (category.startsWith(start)) {
					found.add(category);
				}
			}
		}
		for (String action : visible(permissions)) {
			// A category id that equals a subcommand keyword is listed once, in its category
			// position.
			if (action.startsWith(start) && !found.contains(action)) {
				found.add(action);
			}
		}
		return List.copyOf(found);
	}

	/** The keyword a tab-completed or typed token stands for, case ignored. */
	public static String action(String typed) {
		// Null becomes "", which allowed always rejects.
		return typed == null ? "" : typed.toLowerCase(Locale.ROOT);
	}
}
