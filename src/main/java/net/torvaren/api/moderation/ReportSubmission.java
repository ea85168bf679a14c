/*
 * Pairs the report a filing ended in with the outcome; both are required, a DUPLICATE outcome
 * included.
 */
package net.torvaren.api.moderation;

import java.util.Objects;

/**
 * The result of having filed a report.
 *
 * @param report the report the filing landed in, opened or joined
 * @param outcome which branch of the filing ran
 */
public record ReportSubmission(Report report, ReportOutcome outcome) {

    public ReportSubmission {
        Objects.requireNonNull(report, "report");
        Objects.requireNonNull(outcome, "outcome");
    }
}
