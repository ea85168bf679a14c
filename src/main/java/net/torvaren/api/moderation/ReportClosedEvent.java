package net.torvaren.api.moderation;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A report was closed and left the open queue.
 *
 * @param report the report at the moment of closing
 * @param staff who closed it
 * @param verdict how it was closed
 */
public record ReportClosedEvent(Report report, String staff, ReportVerdict verdict)
        implements TorvarenEvent {
}
