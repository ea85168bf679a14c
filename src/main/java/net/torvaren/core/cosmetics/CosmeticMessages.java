/*
 * Maps the outcome of a cosmetic command to a lang-file key. Most statuses give the same key
 * whatever the action, while NOT_EQUIPPED, NOT_OWNED, ALREADY_OWNED and DONE also depend on the
 * action. Callers pass the action they ran and the status from the returned result, then render
 * the key.
 */
package net.torvaren.core.cosmetics;

import java.util.List;

import net.torvaren.api.cosmetics.CosmeticResult;

/**
 * The message key for the outcome of a cosmetic command.
 *
 * <p>A {@link CosmeticResult.Status} reads differently depending on what was asked: giving or
 * taking a cosmetic is not owning or equipping it, so the key depends on both the action and the
 * status. {@link #key(Action, CosmeticResult.Status)} is the one place that pairs the two.
 */
public final class CosmeticMessages {

	/**
	 * Which command produced a status. Only UNEQUIP_ALL, GIVE and TAKE change a failure key; DONE
	 * has a separate key for each action.
	 */
	public enum Action {
		PURCHASE, EQUIP, UNEQUIP, UNEQUIP_ALL, GIVE, TAKE
	}

	/** The cases that read the same whatever was asked. */
	public static final List<String> GENERAL = List.of(
			"cosmetics.unknown", "cosmetics.category-off", "cosmetics.cancelled", "cosmetics.failed");

	/**
	 * Throws so the class is never instantiated, even through reflection.
	 */
	private CosmeticMessages() {
		throw new AssertionError();
	}

	/** The key for what happened when {@code action} found the cosmetic in {@code status}. */
	public static String key(Action action, CosmeticResult.Status status) {
		// There is no default branch, so the switch must cover every Status constant, and a newly
		// added status will not compile until it has a key.
		return switch (status) {
			case UNKNOWN -> "cosmetics.unknown";
			case CATEGORY_OFF -> "cosmetics.category-off";
			case CANCELLED -> "cosmetics.cancelled";
			case FAILED -> "cosmetics.failed";
			case NOT_FOR_SALE -> "cosmetics.not-for-sale";
			case NOT_ENOUGH_MONEY -> "cosmetics.not-enough-money";
			case ALREADY_EQUIPPED -> "cosmetics.already-equipped";
			// For example, UNEQUIP_ALL with NOT_EQUIPPED gives "cosmetics.nothing-equipped-all",
			// while EQUIP or UNEQUIP with the same status gives "cosmetics.nothing-equipped".
			case NOT_EQUIPPED -> action == Action.UNEQUIP_ALL
					? "cosmetics.nothing-equipped-all" : "cosmetics.nothing-equipped";
			case NOT_OWNED -> action == Action.TAKE ? "cosmetics.taken-none" : "cosmetics.not-owned";
			case ALREADY_OWNED -> action == Action.GIVE ? "cosmetics.given-already" : "cosmetics.already-owned";
			// The nested switch is also exhaustive, so each of the six actions has its own success
			// key.
			case DONE -> switch (action) {
				case PURCHASE -> "cosmetics.purchased";
				case EQUIP -> "cosmetics.equipped";
				case UNEQUIP -> "cosmetics.unequipped";
				case UNEQUIP_ALL -> "cosmetics.unequipped-all";
				case GIVE -> "cosmetics.given";
				case TAKE -> "cosmetics.taken";
			};
		};
	}
}
