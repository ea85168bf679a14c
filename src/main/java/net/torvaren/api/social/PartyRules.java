/*
 * Stateless permission check that maps an action, the actor's and target's roles and the group
 * settings to a yes or no.
 */
package net.torvaren.api.social;

/**
 * Ролевая модель группы без состояния.
 *
 * <p>Права зависят только от ролей и {@link PartySettings}.
 */
public final class PartyRules {

	private PartyRules() {
		throw new AssertionError();
	}

	/**
	 * Вправе ли участник с ролью {@code actor} выполнить действие над
	 * участником с ролью {@code target}.
	 *
	 * @param target роль цели - {@code null}, если действие не направлено на
	 * кого-то (приглашение, расформирование, настройки)
	 */
	public static boolean allowed(PartyAction action, PartyRole actor, PartyRole target, PartySettings settings) {
		// A null actor role, which Party.can passes for non-members, denies every action.
		if (action == null || actor == null) {
			return false;
		}

		PartySettings current = settings == null ? PartySettings.DEFAULT : settings;

		// The switch has no default, so adding a PartyAction fails compilation until a case is
		// written here. Actions that need a target return false when target is null. INVITE and
		// CHAT compare the actor against the thresholds in the settings.
		return switch (action) {
			case INVITE -> actor.atLeast(current.invite());
			case REVOKE, SETTINGS -> actor.atLeast(PartyRole.MODERATOR);
			case KICK -> target != null && actor.atLeast(PartyRole.MODERATOR) && actor.outranks(target);
			case PROMOTE -> actor == PartyRole.LEADER && target == PartyRole.MEMBER;
			case DEMOTE -> actor == PartyRole.LEADER && target == PartyRole.MODERATOR;
			case TRANSFER -> actor == PartyRole.LEADER && target != null && target != PartyRole.LEADER;
			case DISBAND, WARP -> actor == PartyRole.LEADER;
			case CHAT -> actor.atLeast(current.chat());
		};
	}
}
