/*
 * Serves player profiles from a memory cache backed by a ProfileRepository. load creates or
 * refreshes a profile and caches it, unload saves and evicts it, and modify and save write through
 * the repository. These four run per uuid in submission order through ordered, so a save queued
 * before an unload finishes first. Every profile handed out gets one shared progress listener that
 * turns XP changes into bus events, and balance events from the bus are copied into cached
 * profiles. When a DocumentStore is given, PlayerNames also records names, so lookup can resolve
 * players who are not cached.
 */
package net.torvaren.shared.profile;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.torvaren.api.economy.BalanceChangedEvent;
import net.torvaren.api.event.EventBus;
import net.torvaren.api.level.LevelChangedEvent;
import net.torvaren.api.level.LevelProgress;
import net.torvaren.api.level.XpGainedEvent;
import net.torvaren.api.profile.PlayerProfile;
import net.torvaren.api.profile.ProfileLoadedEvent;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.profile.ProfileUnloadedEvent;
import net.torvaren.shared.storage.DocumentStore;
import net.torvaren.shared.storage.ProfileRepository;

/** Caches profiles in memory and persists them through the {@link ProfileRepository}. */
public final class ProfileServiceImpl implements ProfileService {
  private final ProfileRepository repository;
  private final String defaultLocale;
  private final ExecutorService executor;
  private final EventBus events;
  private final PlayerNames names;

  private final ConcurrentHashMap<UUID, PlayerProfile> cache = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<UUID, CompletableFuture<Void>> chains = new ConcurrentHashMap<>();
  /**
   * One listener instance, reused for every profile this service tracks.
   */
  private final PlayerProfile.ProgressListener progress = this::publishProgress;

  public ProfileServiceImpl(
      ProfileRepository repository, String defaultLocale, ExecutorService executor, EventBus events) {
    this(repository, defaultLocale, executor, events, null);
  }

  public ProfileServiceImpl(
      ProfileRepository repository,
      String defaultLocale,
      ExecutorService executor,
      EventBus events,
      DocumentStore documents) {
    // Without a DocumentStore, names stays null and name lookup only searches cached profiles.
    this.names = documents == null ? null : new PlayerNames(documents);
    this.repository = repository;
    this.defaultLocale = defaultLocale;
    this.executor = executor;
    this.events = events;

    // Only cached profiles receive the new balance; an event for an uncached uuid is ignored.
    events.subscribe(
        BalanceChangedEvent.class,
        event ->
            getCached(event.uuid())
                .ifPresent(profile -> profile.balance(event.currency(), event.newBalance())));
  }

  @Override
  public CompletableFuture<PlayerProfile> load(UUID uuid, String name) {
    return ordered(
        uuid,
        () -> {
          PlayerProfile profile = repository.find(uuid).orElse(null);
          // A new profile is saved right away. An existing one only gets its name and last-seen
          // updated in memory, and reaches the repository on a later save, modify or unload.
          boolean created = profile == null;
          if (created) {
            profile = PlayerProfile.create(uuid, name, defaultLocale);
            repository.save(profile);
          } else {
            profile.setName(name);
            profile.setLastSeen(Instant.now());
          }
          track(profile);
          cache.put(uuid, profile);
          if (names != null) names.remember(uuid, name);
          // The event is published after the cache put, so a listener calling getCached already
          // sees the profile.
          events.publish(new ProfileLoadedEvent(profile, created));
          return profile;
        });
  }

  @Override
  public Optional<PlayerProfile> getCached(UUID uuid) {
    return Optional.ofNullable(cache.get(uuid));
  }

  @Override
  public CompletableFuture<Optional<PlayerProfile>> find(UUID uuid) {
    PlayerProfile cached = cache.get(uuid);
    if (cached != null) return CompletableFuture.completedFuture(Optional.of(cached));
    // An uncached profile is read on the executor and tracked but not put in the cache.
    return CompletableFuture.supplyAsync(
        () -> repository.find(uuid).map(this::track), executor);
  }

  @Override
  public CompletableFuture<Optional<UUID>> lookup(String name) {
    // Cached names are matched case-insensitively first. The lookup goes to storage only when none
    // matches and a names index exists.
    Optional<UUID> online =
        cache.values().stream()
            .filter(profile -> profile.getName().equalsIgnoreCase(name))
            .map(PlayerProfile::getUuid)
            .findFirst();
    if (online.isPresent() || names == null) {
      return CompletableFuture.completedFuture(online);
    }
    return CompletableFuture.supplyAsync(() -> names.lookup(name), executor);
  }

  public void rememberName(UUID uuid, String name) {
    if (names != null) executor.execute(() -> names.remember(uuid, name));
  }

  @Override
  public CompletableFuture<Void> save(PlayerProfile profile) {
    return ordered(
        profile.getUuid(),
        () -> {
          repository.save(profile);
          return null;
        });
  }

  @Override
  public CompletableFuture<Void> unload(UUID uuid) {
    return ordered(
        uuid,
        () -> {
          // A uuid that is not cached is neither saved nor announced.
          PlayerProfile profile = cache.remove(uuid);
          if (profile != null) {
            profile.setLastSeen(Instant.now());
            repository.save(profile);
            events.publish(new ProfileUnloadedEvent(profile));
          }
          return null;
        });
  }

  @Override
  public CompletableFuture<PlayerProfile> modify(UUID uuid, Consumer<PlayerProfile> action) {
    return ordered(
        uuid,
        () -> {
          PlayerProfile profile = cache.get(uuid);
          if (profile == null) {
            // With neither a cached nor a stored profile, the future completes exceptionally with
            // IllegalStateException and action never runs.
            profile =
                repository
                    .find(uuid)
                    .orElseThrow(() -> new IllegalStateException("no profile stored for " + uuid));
          }
          track(profile);
          action.accept(profile);
          repository.save(profile);
          return profile;
        });
  }

  /** Attaches this service's progress listener to a profile it hands out. */
  private PlayerProfile track(PlayerProfile profile) {
    profile.progressListener(progress);
    return profile;
  }

  /** Converts XP gains and level-ups into bus events. */
  private void publishProgress(
      PlayerProfile profile, LevelProgress before, LevelProgress after, long xpAdded, String reason) {
    if (xpAdded > 0) {
      events.publish(new XpGainedEvent(profile.getUuid(), xpAdded, reason, before, after));
    }
    // A single gain can publish both events, XP first, then the level change.
    if (before.level() != after.level()) {
      events.publish(
          new LevelChangedEvent(profile.getUuid(), before.level(), after.level(), reason));
    }
  }

  /**
   * Runs tasks for the same uuid one after another on the executor, in submission order, even if
   * an earlier task failed.
   */
  private <T> CompletableFuture<T> ordered(UUID uuid, Supplier<T> task) {
    CompletableFuture<T> result = new CompletableFuture<>();
    // compute swaps the chain tail atomically, so two callers for one uuid cannot both start from
    // the same previous future.
    CompletableFuture<Void> tail =
        chains.compute(
            uuid,
            (key, previous) -> {
              CompletableFuture<Void> base =
                  previous == null ? CompletableFuture.completedFuture(null) : previous;
              // handleAsync runs the task whether the previous step succeeded or failed. The
              // task's own failure goes only to result, so the tail always completes normally and
              // later tasks still run.
              return base.handleAsync(
                  (unused, error) -> {
                    try {
                      result.complete(task.get());
                    } catch (Throwable throwable) {
                      result.completeExceptionally(throwable);
                    }
                    return null;
                  },
                  executor);
            });
    // The two-argument remove clears the entry only if no newer task was appended since. For
    // example, if A finishes after B was queued, B's tail stays in the map.
    tail.whenComplete((unused, error) -> chains.remove(uuid, tail));
    return result;
  }
}
