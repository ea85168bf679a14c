package net.torvaren.api.moderation;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * The network-wide player report queue.
 *
 * <p>The target of a report is a uuid rather than a {@code Player}, so offline players can be
 * reported too.
 *
 * <p>Reporting the same player again while their report is still open does not open a second one.
 * The filing joins the existing report instead and the reporter is added to its
 * {@link Report#reporters()}.
 */
public interface ReportService {

    /** Every reason a player can pick. */
    List<ReportReason> reasons();

    /** Adds a reason. */
    void registerReason(ReportReason reason);

    /** Removes a reason. */
    void unregisterReason(String id);

    /** Every action a moderator can run on a report. */
    List<ReportAction> actions();

    /** Adds an action. */
    void registerAction(ReportAction action);

    /** Removes an action. */
    void unregisterAction(String id);

    /** How long a claim holds before another moderator may take the report over. */
    Duration claimTimeout();

    /** Every report that is still open. */
    CompletableFuture<List<Report>> open();

    /** Every open report against a player. */
    CompletableFuture<List<Report>> openAgainst(UUID target);

    /** Looks a report up by its handle. */
    CompletableFuture<Optional<Report>> find(String id);

    /**
     * Files a report, or joins the player's open one if there is one.
     *
     * <p>The returned {@linkplain ReportSubmission#outcome() outcome} tells which branch ran,
     * {@linkplain ReportOutcome#DUPLICATE} means the player had already reported this target.
     *
     * @param reporter who files it
     * @param reporterName their name right now
     * @param target who is reported
     * @param reason the reason id
     */
    CompletableFuture<ReportSubmission> file(UUID reporter, String reporterName, UUID target,
            String reason);

    /**
     * Claims a report for a moderator.
     *
     * @param id the report's handle
     * @param staff the moderator's name
     */
    CompletableFuture<Optional<Report>> claim(String id, String staff);

    /**
     * Gives a claimed report back to the queue.
     *
     * @param id the report's handle
     */
    CompletableFuture<Optional<Report>> release(String id);

    /**
     * Closes a report.
     *
     * @param id the report's handle
     * @param staff the moderator's name
     * @param verdict how it was closed
     */
    CompletableFuture<Optional<Report>> close(String id, String staff, ReportVerdict verdict);
}
