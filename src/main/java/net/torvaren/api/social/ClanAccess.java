/*
 * Two entry modes, each with a lowercase token; next swaps between them, so calling it twice gives
 * back the start value. byId normalises input before matching by stripping, lowercasing with the
 * root locale, and turning underscores and spaces into hyphens.
 */
package net.torvaren.api.social;

import java.util.Locale;
import java.util.Optional;

/**
 * How a clan gates entry.
 */
public enum ClanAccess {

    /** Only invited players can join. */
    INVITE_ONLY("invite-only"),
    /** Anybody can walk in. */
    OPEN("open");

    private final String id;

    ClanAccess(String id) {
        this.id = id;
    }

    /** The stable token of this access mode. */
    public String id() {
        return id;
    }

    /** The other value — the two-entry rotation a toggle walks through. */
    public ClanAccess next() {
        return this == OPEN ? INVITE_ONLY : OPEN;
    }

    /** The access named by {@code id} — lenient, German aliases included; empty when unmatched. */
    public static Optional<ClanAccess> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // Normalising first means "Invite_Only", "invite only" and " INVITE-ONLY " all reach the
        // same case label.
        return switch (id.strip().toLowerCase(Locale.ROOT).replace('_', '-').replace(' ', '-')) {
            case "invite-only", "invite", "invites", "invited", "closed", "private",
                 "einladung", "geschlossen", "privat" -> Optional.of(INVITE_ONLY);
            case "open", "public", "everyone", "all",
                 "offen", "alle", "jeder" -> Optional.of(OPEN);
            // Unknown text, an empty string included, yields empty rather than a default mode.
            default -> Optional.empty();
        };
    }
}
