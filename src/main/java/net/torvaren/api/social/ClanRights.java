/*
 * Maps every ClanAction to a minimum role, and the map is always complete. The compact constructor
 * takes each action's configured role or its built-in fallback and then raises it to the action's
 * floor. with copies the whole map, changes one entry and goes back through that same constructor,
 * so the same clamping applies there.
 */
package net.torvaren.api.social;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The minimum {@link ClanRole} required for each {@link ClanAction}. Actions without a
 * configured role use their {@link #fallback} threshold, and no threshold is ever below
 * {@link #lowest}.
 */
public record ClanRights(Map<ClanAction, ClanRole> minimum) {

    /** The fallback thresholds. */
    public static final ClanRights DEFAULT = new ClanRights(Map.of());

    public ClanRights {
        // Every action is filled, so role never returns null; EnumMap iterates in declaration
        // order.
        EnumMap<ClanAction, ClanRole> filled = new EnumMap<>(ClanAction.class);
        for (ClanAction action : ClanAction.values()) {
            ClanRole configured = minimum == null ? null : minimum.get(action);
            ClanRole chosen = configured == null ? fallback(action) : configured;
            // A threshold below what the action is ever permitted for is raised to that floor.
            filled.put(action, chosen.atLeast(lowest(action)) ? chosen : lowest(action));
        }
        minimum = Collections.unmodifiableMap(filled);
    }

    /** The configured threshold of {@code action}. */
    public ClanRole role(ClanAction action) {
        return minimum.get(action);
    }

    /** A copy with {@code action}'s threshold replaced. */
    public ClanRights with(ClanAction action, ClanRole role) {
        EnumMap<ClanAction, ClanRole> next = new EnumMap<>(minimum);
        // EnumMap accepts a null value, and the constructor reads null as unconfigured, so
        // with(action, null) resets that action to its fallback.
        next.put(action, role);
        return new ClanRights(next);
    }

    /** The built-in threshold of {@code action}. */
    public static ClanRole fallback(ClanAction action) {
        return switch (action) {
            case INVITE, KICK -> ClanRole.MODERATOR;
            case PROMOTE, DEMOTE, COLOR, SETTINGS -> ClanRole.CO_LEADER;
            case TRANSFER, DISBAND, RENAME -> ClanRole.LEADER;
            case CHAT -> ClanRole.MEMBER;
        };
    }

    /**
     * The lowest threshold {@code action} may be configured with.
     */
    public static ClanRole lowest(ClanAction action) {
        // RENAME falls back to LEADER but may be lowered to CO_LEADER; the other configurable
        // actions, apart from COLOR, may go as low as MEMBER.
        return switch (action) {
            case TRANSFER, DISBAND -> ClanRole.LEADER;
            case RENAME, COLOR -> ClanRole.CO_LEADER;
            default -> ClanRole.MEMBER;
        };
    }
}
