package net.torvaren.api.moderation;

import net.torvaren.api.event.TorvarenEvent;

/**
 * Someone claimed a report.
 *
 * @param report the report at the moment of the claim
 * @param staff who took it over
 * @param previous who held it before
 */
public record ReportClaimedEvent(Report report, String staff, String previous)
        implements TorvarenEvent {
}
