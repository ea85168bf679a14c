package net.torvaren.api.moderation;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A moderator let go of a report.
 *
 * @param report the report at the moment of the release
 * @param staff who let go of it
 */
public record ReportReleasedEvent(Report report, String staff) implements TorvarenEvent {
}
