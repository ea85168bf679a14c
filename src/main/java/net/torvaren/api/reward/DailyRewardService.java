package net.torvaren.api.reward;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Taegliche Belohnungen. */
public interface DailyRewardService {

    /** Der Stand des Spielers. */
    CompletableFuture<DailyStatus> status(UUID player);

    /** Der zuletzt bekannte Stand, ohne zu warten. */
    Optional<DailyStatus> cached(UUID player);

    /** Loest die Tagesbelohnung ein. */
    CompletableFuture<DailyClaim> claim(UUID player);

    /** Die Belohnung fuer einen Tag der Serie. */
    Reward reward(int day);

    /** Die Zahl der Tage eines Zyklus. */
    int cycle();
}
