/*
 * Exposes level progress through the profile service. Reads return cached or fetched profile
 * progress. Every write funnels through change, which wraps a mutation in profiles.modify,
 * snapshots progress right before and after it, and completes with a LevelChange carrying both
 * snapshots, the XP added and the normalized reason. All level targets pass through clamp.
 */
package net.torvaren.shared.level;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.torvaren.api.level.LevelChange;
import net.torvaren.api.level.LevelProgress;
import net.torvaren.api.level.LevelService;
import net.torvaren.api.profile.PlayerProfile;
import net.torvaren.api.profile.ProfileService;

/**
 * {@link LevelService} backed by the central {@link ProfileService}.
 *
 * <p>Every change runs inside {@link ProfileService#modify} and reports the progress before
 * and after it.</p>
 */
public final class ProfileLevelService implements LevelService {

    private final ProfileService profiles;

    public ProfileLevelService(ProfileService profiles) {
        this.profiles = Objects.requireNonNull(profiles, "profiles");
    }

    public static int clamp(long requested) {
        // Bounds any requested level to 0 through 1,000,000 and narrows it to int. For example, -5
        // becomes 0 and 2,000,000 becomes 1,000,000.
        return (int) Math.clamp(requested, 0L, 1000000L);
    }

    @Override
    public Optional<LevelProgress> progress(UUID player) {
        return profiles.getCached(player).map(PlayerProfile::progress);
    }

    @Override
    public CompletableFuture<Optional<LevelProgress>> find(UUID player) {
        return profiles.find(player).thenApply(profile -> profile.map(PlayerProfile::progress));
    }

    @Override
    public CompletableFuture<LevelChange> addXp(UUID player, long amount, String reason) {
        // A negative amount is reported as a failed future rather than thrown, so callers see
        // every error through the future.
        if (amount < 0L) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("amount must not be negative"));
        }
        String cause = LevelService.reason(reason);
        return change(player, amount, cause, profile -> profile.addXp(amount, cause));
    }

    @Override
    public CompletableFuture<LevelChange> setLevel(UUID player, int requestedLevel, String reason) {
        String cause = LevelService.reason(reason);
        int target = clamp(requestedLevel);
        return change(player, 0L, cause, profile -> profile.setProgress(target, 0L, cause));
    }

    @Override
    public CompletableFuture<LevelChange> addLevels(UUID player, int amount, String reason) {
        String cause = LevelService.reason(reason);
        // The sum is taken in long before clamping, so a level of 999,999 plus Integer.MAX_VALUE
        // yields 1,000,000 instead of wrapping negative. A negative amount lowers the level and
        // stops at 0.
        return change(player, 0L,
                cause, profile -> profile.setLevel(clamp((long) profile.getLevel() + amount), cause));
    }

    private CompletableFuture<LevelChange> change(UUID player, long xpAdded, String cause,
            Consumer<PlayerProfile> mutation) {
        Objects.requireNonNull(player, "player");
        // Slot 0 holds the progress before the mutation and slot 1 the progress after it. An array
        // is used because the lambda cannot assign local variables, and the thenApply stage reads
        // both slots.
        LevelProgress[] progress = new LevelProgress[2];
        return profiles.modify(player, profile -> {
            progress[0] = profile.progress();
            mutation.accept(profile);
            progress[1] = profile.progress();
        }).thenApply(profile -> new LevelChange(player, progress[0], progress[1],
                xpAdded, cause));
    }
}
