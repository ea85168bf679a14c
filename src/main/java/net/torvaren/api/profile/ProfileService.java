package net.torvaren.api.profile;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Loads and saves {@link PlayerProfile}s.
 */
public interface ProfileService {

    /** Loads the profile for a player, creating it if it does not exist yet. */
    CompletableFuture<PlayerProfile> load(UUID uuid, String name);

    /** Returns the cached profile for a player, if they are currently loaded. */
    Optional<PlayerProfile> getCached(UUID uuid);

    /** Looks up a stored profile by UUID. */
    CompletableFuture<Optional<PlayerProfile>> find(UUID uuid);

    /** Resolves a name to a UUID. */
    CompletableFuture<Optional<UUID>> lookup(String name);

    /** Writes a profile's current state. */
    CompletableFuture<Void> save(PlayerProfile profile);

    /** Unloads the player's profile. */
    CompletableFuture<Void> unload(UUID uuid);

    /** Loads {@code player}'s profile, applies {@code change}, and saves it. */
    CompletableFuture<PlayerProfile> modify(UUID player, Consumer<PlayerProfile> change);
}
