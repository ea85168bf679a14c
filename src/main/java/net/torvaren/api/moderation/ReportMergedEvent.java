package net.torvaren.api.moderation;

import net.torvaren.api.event.TorvarenEvent;

/**
 * Another player reported somebody who already had an open report and joined it.
 *
 * @param report the report at the moment of joining
 * @param reporter who joined it
 */
public record ReportMergedEvent(Report report, Report.Reporter reporter)
        implements TorvarenEvent {
}
