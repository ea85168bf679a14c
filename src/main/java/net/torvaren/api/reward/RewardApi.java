/*
 * Static registry that holds at most one daily service and one vote service; callers get them as
 * Optionals, which stay empty until a service is registered.
 */
package net.torvaren.api.reward;

import java.util.Optional;

/** Das Register der Belohnungsdienste. */
public final class RewardApi {

    /**
     * Declared volatile so that a service registered on one thread is visible to readers on other
     * threads.
     */
    private static volatile DailyRewardService daily;
    private static volatile VoteService votes;

    private RewardApi() {
        throw new AssertionError();
    }

    /** Der Dienst fuer Tagesbelohnungen, falls registriert. */
    public static Optional<DailyRewardService> daily() {
        return Optional.ofNullable(daily);
    }

    /** Der Vote Dienst, falls registriert. */
    public static Optional<VoteService> votes() {
        return Optional.ofNullable(votes);
    }

    /** Das Verzeichnis der Eigenhandler. */
    public static RewardHandlers handlers() {
        return RewardHandlers.global();
    }

    public static void registerDaily(DailyRewardService service) {
        // Replaces any earlier service; passing null makes daily() empty again.
        daily = service;
    }

    public static void registerVotes(VoteService service) {
        votes = service;
    }

    /** Meldet beide Dienste ab. */
    public static void unregister() {
        // The handler directory returned by handlers() is global and is not cleared here.
        daily = null;
        votes = null;
    }
}
