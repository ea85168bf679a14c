/*
 * Stateless permission check used by Clan.can. A null action or null actor role denies at once,
 * and null rights use DEFAULT; each action then combines the threshold with its own rank rule.
 */
package net.torvaren.api.social;

/**
 * The clan permission model: who may perform which {@link ClanAction}.
 *
 * <p>Transfer and disband are leader-only; every other action needs the threshold from
 * {@link ClanRights}, and kick, promote and demote additionally depend on the ranks of
 * actor and target.
 */
public final class ClanRules {

    private ClanRules() {
        throw new AssertionError();
    }

    /**
     * Whether an actor of rank {@code actor} may perform {@code action}, given the configured
     * {@code rights} — {@code target} is the affected member's rank where the action has one.
     * Null rights fall back to {@link ClanRights#DEFAULT}.
     */
    public static boolean allowed(ClanAction action, ClanRole actor, ClanRole target, ClanRights rights) {
        if (action == null || actor == null) {
            return false;
        }
        ClanRights current = rights == null ? ClanRights.DEFAULT : rights;
        // Computed for every action, although TRANSFER and DISBAND ignore it and check for LEADER
        // directly.
        boolean right = actor.atLeast(current.role(action));
        return switch (action) {
            case INVITE, COLOR, RENAME, SETTINGS, CHAT -> right;
            // Rank-relative actions: the actor has to strictly outrank the affected rank.
            case KICK -> right && target != null && actor.outranks(target);
            // The target's next rank must not be LEADER, and the actor must outrank it: a
            // CO_LEADER may lift MEMBER to MODERATOR (2 > 1) but not MODERATOR to CO_LEADER
            // (equal), and a CO_LEADER target is never promoted.
            case PROMOTE -> right && target != null && target.above()
                    .filter(next -> next != ClanRole.LEADER && actor.outranks(next))
                    .isPresent();
            // MEMBER has no lower rank, so demoting it is always denied.
            case DEMOTE -> right && target != null && target != ClanRole.MEMBER && actor.outranks(target);
            // Any member target who is not already LEADER qualifies; a non-member target arrives
            // as null and is denied.
            case TRANSFER -> actor == ClanRole.LEADER && target != null && target != ClanRole.LEADER;
            case DISBAND -> actor == ClanRole.LEADER;
        };
    }
}
