package net.torvaren.api.moderation;

/** What came of one attempt to file a report. */
public enum ReportOutcome {

    /** A new report was opened. */
    FILED,

    /** Someone else's open report was there, the player joined it. */
    MERGED,

    /** The player had already reported them, nothing was done. */
    DUPLICATE
}
