/*
 * Four ranks whose declaration order is the rank order. Every comparison uses ordinal, so
 * reordering or inserting constants changes every permission check built on them. above and below
 * step one position and are empty at the ends. byId normalises case and separators, folds aliases
 * to a canonical id and then matches the id field.
 */
package net.torvaren.api.social;

import java.util.Locale;
import java.util.Optional;

/**
 * A member's standing inside one specific clan.
 *
 * <p>Ordered from lowest to highest privilege — the declaration order <em>is</em> the rank
 * order, so {@link #atLeast} and {@link #outranks} are plain ordinal comparisons.
 *
 * <p>Serialized and accepted by its {@link #id()}.
 */
public enum ClanRole {

    /** A regular clan member. */
    MEMBER("member"),
    /** A moderator. */
    MODERATOR("moderator"),
    /** Second only to the leader. */
    CO_LEADER("co-leader"),
    /** The clan owner. */
    LEADER("leader");

    private final String id;

    ClanRole(String id) {
        this.id = id;
    }

    /** The stable token of this role. */
    public String id() {
        return id;
    }

    /** Whether this role is {@code minimum} or above — a null minimum is always satisfied. */
    public boolean atLeast(ClanRole minimum) {
        // MODERATOR.atLeast(CO_LEADER) compares 1 >= 2 and is false; a null minimum returns true
        // without looking at this role.
        return minimum == null || ordinal() >= minimum.ordinal();
    }

    /** Whether this role strictly outranks {@code other}. */
    public boolean outranks(ClanRole other) {
        // Strict: equal ranks do not outrank each other, and a null other is never outranked.
        return other != null && ordinal() > other.ordinal();
    }

    /** The next role up, or empty at leader. */
    public Optional<ClanRole> above() {
        ClanRole[] roles = values();
        // LEADER is the last constant at index 3, so 4 < 4 fails and the result is empty.
        return ordinal() + 1 < roles.length ? Optional.of(roles[ordinal() + 1]) : Optional.empty();
    }

    /** The next role down, or empty at member. */
    public Optional<ClanRole> below() {
        return ordinal() > 0 ? Optional.of(values()[ordinal() - 1]) : Optional.empty();
    }

    /**
     * The role named by {@code id} or one of its lenient aliases (plurals, {@code mod},
     * {@code coleader}, {@code owner}); empty when unmatched.
     */
    public static Optional<ClanRole> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // "Co Leader" and "CO_LEADER" both become "co-leader" before the alias switch.
        String normalized = id.strip().toLowerCase(Locale.ROOT).replace('_', '-').replace(' ', '-');
        normalized = switch (normalized) {
            case "leader", "leaders", "owner" -> "leader";
            case "co-leader", "coleader", "co-leaders", "coleaders" -> "co-leader";
            case "moderator", "mod", "mods", "moderators" -> "moderator";
            case "member", "members" -> "member";
            // Text that is not an alias passes through unchanged, and the loop below then rejects
            // it unless it is already a canonical id.
            default -> normalized;
        };
        for (ClanRole role : values()) {
            if (role.id.equals(normalized)) {
                return Optional.of(role);
            }
        }
        return Optional.empty();
    }
}
