/*
 * Closing verdicts with lowercase string ids that byId maps back to the constant.
 */
package net.torvaren.api.moderation;

import java.util.Locale;
import java.util.Optional;

/** How a moderator closed a report. */
public enum ReportVerdict {

    /** The report was justified. */
    VALID,

    /** The report was unjustified. */
    INVALID,

    /** The report was handled by handing out a punishment. */
    PUNISHED;

    /** The lowercase id of the verdict. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** A verdict from its id, ignoring case and surrounding whitespace. */
    public static Optional<ReportVerdict> byId(String id) {
        // A null id gives empty instead of throwing.
        if (id == null) {
            return Optional.empty();
        }
        for (ReportVerdict verdict : values()) {
            // The input is trimmed and compared ignoring case, so " Punished " matches PUNISHED;
            // anything else falls through to empty.
            if (verdict.id().equalsIgnoreCase(id.trim())) {
                return Optional.of(verdict);
            }
        }
        return Optional.empty();
    }
}
