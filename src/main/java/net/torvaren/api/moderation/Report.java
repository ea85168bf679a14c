/*
 * An immutable report whose compact constructor cleans its input, so readers never see a null
 * string or an empty reporter list, and whose accessors derive the reason, reporter count,
 * progress state and verdict from those cleaned fields. The reporters list is copied and never
 * empty, so reason() can read its first entry without a check. The verdict is forced to null while
 * the report is open, so closedAs() is always empty for an open report.
 */
package net.torvaren.api.moderation;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * A player report, open in the queue or closed.
 *
 * <p>{@link #id()} is the report's handle. {@link #target()} may name a player that is offline
 * right here. {@link #shownName()} is the name the report shows and falls back to
 * {@link #targetName()} when it is blank.
 *
 * <p>Reporting one target again while their report is still open does not open a second one. The
 * reporter joins {@link #reporters()} instead, so the queue keeps one row per target.
 *
 * @param id the report's handle, for example P7K2M
 * @param target who was reported
 * @param targetName the target's real name when the report was filed
 * @param shownName the name the report shows, falls back to the target name
 * @param server the network alias the report was filed on
 * @param context a one-line description of where it happened, may be empty
 * @param reporters who filed it. At least one, always, the first entry is the opener.
 * @param chat the target's most recent chat lines
 * @param createdAt when the first report was filed, in epoch milliseconds
 * @param holder the moderator holding it, empty while nobody holds it
 * @param claimedAt when it was claimed, in epoch milliseconds
 * @param open false once a moderator closed it
 * @param closedBy who closed it, empty when not given
 * @param closedAt when it was closed
 * @param verdict how it was closed, null while it is open
 */
public record Report(String id, UUID target, String targetName, String shownName, String server,
        String context, List<Reporter> reporters, List<String> chat, long createdAt,
        String holder, long claimedAt, boolean open, String closedBy, long closedAt,
        ReportVerdict verdict) {

    public Report {
        // Only id and target are required; every other string field is turned into an empty string
        // instead of null.
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(target, "target");
        // targetName is cleaned before shownName because the fallback on the next line reads it: a
        // blank shownName such as " " becomes the target name, and a null targetName leaves both
        // empty.
        targetName = targetName == null ? "" : targetName;
        shownName = shownName == null || shownName.isBlank() ? targetName : shownName;
        server = server == null ? "" : server;
        context = context == null ? "" : context;
        // List.copyOf gives an unmodifiable list and throws on a null list or a null reporter.
        reporters = List.copyOf(reporters);
        // The check runs on the copied list the record keeps, and reason() depends on it.
        if (reporters.isEmpty()) {
            throw new IllegalArgumentException("a report needs at least one reporter");
        }
        // Unlike reporters, a null chat is accepted and becomes an empty list.
        chat = chat == null ? List.of() : List.copyOf(chat);
        holder = holder == null ? "" : holder;
        closedBy = closedBy == null ? "" : closedBy;
        // A verdict passed for an open report is dropped, so it can only be set when open is
        // false.
        if (open) {
            verdict = null;
        }
    }

    /** The reason the report was filed for, taken from the first reporter. */
    public String reason() {
        // Index 0 always exists because the constructor rejects an empty reporter list.
        return reporters.get(0).reason();
    }

    /** How many players reported this. At least one. */
    public int reporterCount() {
        return reporters.size();
    }

    /** True when the report is open and a moderator currently holds it. */
    public boolean inProgress() {
        // A closed report never counts as in progress, even when holder still names someone.
        return open && !holder.isEmpty();
    }

    /** The verdict, empty while the report is open. */
    public Optional<ReportVerdict> closedAs() {
        return Optional.ofNullable(verdict);
    }

    /**
     * A player who filed the report plus the reason they gave.
     *
     * @param uuid the reporter
     * @param name their name as it stood when they filed the report
     * @param reason the reason they picked
     * @param at when they filed it, in epoch milliseconds
     */
    public record Reporter(UUID uuid, String name, String reason, long at) {
        /**
         * Only uuid is required; a null name or reason becomes empty, so Report.reason() never
         * returns null.
         */
        public Reporter {
            Objects.requireNonNull(uuid, "uuid");
            name = name == null ? "" : name;
            reason = reason == null ? "" : reason;
        }
    }
}
