/*
 * Lists the four sanction kinds and marks which of them persist over time.
 */
package net.torvaren.api.moderation;

/**
 * The sanction types.
 *
 * <p>{@code BAN} and {@code MUTE} last; {@code KICK} and {@code WARN} do not.
 */
public enum PunishmentType {
    BAN,
    MUTE,
    KICK,
    WARN;

    /** Whether a sanction of this type lasts over time. */
    public boolean lasting() {
        // Punishment.inForce and PunishmentTemplate.Step both rely on this to decide whether a
        // duration applies.
        return this == BAN || this == MUTE;
    }
}
