package net.torvaren.api.moderation;

import net.torvaren.api.event.TorvarenEvent;

/**
 * A new report was filed.
 *
 * @param report the report at the moment of filing
 */
public record ReportFiledEvent(Report report) implements TorvarenEvent {
}
