/*
 * Lists the actions that clan permissions gate. Each id is the constant name in lowercase, and
 * byId matches a stripped, lowercased input against those ids only, with no aliases.
 */
package net.torvaren.api.social;

import java.util.Locale;
import java.util.Optional;

/**
 * One clan action that can be gated by {@link ClanRights} and {@link ClanRules}.
 */
public enum ClanAction {

    /** Post an invite. */
    INVITE,
    /** Remove a member of a strictly lower rank. */
    KICK,
    /** Raise a member by one rank. */
    PROMOTE,
    /** Lower a member of a strictly lower rank by one rank. */
    DEMOTE,
    /** Hand leadership to a member — leader only, rights do not apply. */
    TRANSFER,
    /** Disband — leader only, rights do not apply. */
    DISBAND,
    /** Change the cosmetic tag colour. */
    COLOR,
    /** Change name and tag. */
    RENAME,
    /** Change the clan settings. */
    SETTINGS,
    /** Write to the clan's chat. */
    CHAT;

    /** Stable machine id of the action. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Whether the action is configurable — leader-only actions stay with the leader. */
    public boolean configurable() {
        // Matches ClanRules, which checks TRANSFER and DISBAND against LEADER directly and never
        // reads their thresholds; ClanRights also pins both at LEADER.
        return this != TRANSFER && this != DISBAND;
    }

    public static Optional<ClanAction> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // " Kick " matches KICK, but a misspelling or an empty string falls through to empty.
        String normalized = id.strip().toLowerCase(Locale.ROOT);
        for (ClanAction action : values()) {
            if (action.id().equals(normalized)) {
                return Optional.of(action);
            }
        }
        return Optional.empty();
    }
}
