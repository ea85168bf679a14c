/*
 * Models one audit row and carries the limits an audit writer must respect. The compact
 * constructor turns null fields into empty strings, so readers never see null. check validates the
 * fields of an entry before it is written, and limit clamps a requested page size for
 * AuditService.latest.
 */
package net.torvaren.api.admin;

import java.util.regex.Pattern;

/**
 * One recorded action of the network, as returned by {@link AuditService}.
 *
 * @param id      the row's storage id
 * @param at      when it happened, in epoch milliseconds
 * @param actor   who did it: a player name, or a system tag such as
 *                {@code "console"} for an action without a player behind it
 * @param action  a stable dotted identifier, lowercase
 * @param target  what was acted upon, as far as the caller can name it
 * @param details free-form context
 */
public record AuditEntry(String id, long at, String actor, String action, String target, String details) {

    /**
     * The grammar an action identifier must match: lowercase, digits and the four
     * separators a namespaced id uses, starting with an alphanumeric.
     */
    public static final Pattern ACTION = Pattern.compile("[a-z0-9][a-z0-9_.:-]{0,63}");

    /** Longest actor name accepted. */
    public static final int MAX_ACTOR = 64;

    /** Longest target identifier accepted. */
    public static final int MAX_TARGET = 128;

    /** Longest details text accepted. */
    public static final int MAX_DETAILS = 1024;

    /** Largest page a single {@link AuditService#latest} call returns. */
    public static final int MAX_LIMIT = 100;

    /**
     * Only null is replaced here; nothing is trimmed or validated, so constructing an entry never
     * fails on length or action format, and validation is left to check.
     */
    public AuditEntry {
        id = id == null ? "" : id;
        actor = actor == null ? "" : actor;
        action = action == null ? "" : action;
        target = target == null ? "" : target;
        details = details == null ? "" : details;
    }

    /**
     * Checks one field set of an entry to be written.
     *
     * @throws IllegalArgumentException if any field is rejected
     */
    public static void check(String actor, String action, String target, String details) {
        // isBlank rejects an all-whitespace actor, but the length limit counts the untrimmed
        // string; a 63-character name with two trailing spaces is 65 characters long and fails.
        if (actor == null || actor.isBlank() || actor.length() > MAX_ACTOR) {
            throw new IllegalArgumentException(
                    "an audit actor needs 1 to " + MAX_ACTOR + " characters");
        }
        if (action == null || !ACTION.matcher(action).matches()) {
            throw new IllegalArgumentException(
                    "audit action '" + action + "' must match " + ACTION.pattern());
        }
        // Unlike actor and action, target and details may be null or empty; only their length is
        // capped.
        if (target != null && target.length() > MAX_TARGET) {
            throw new IllegalArgumentException(
                    "an audit target has at most " + MAX_TARGET + " characters");
        }
        if (details != null && details.length() > MAX_DETAILS) {
            throw new IllegalArgumentException(
                    "audit details have at most " + MAX_DETAILS + " characters");
        }
    }

    /**
     * Clamps a caller's page size into the range 1 to {@link #MAX_LIMIT}.
     */
    public static int limit(int requested) {
        // For example, limit(0) and limit(-5) give 1, limit(500) gives 100, and limit(25) stays
        // 25.
        return Math.max(1, Math.min(MAX_LIMIT, requested));
    }
}
