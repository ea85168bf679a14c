/*
 * Implements the friend service for a backend server. Reads such as areFriends and friends are
 * answered from the FriendDocuments store when the storage mode is shared, or when no player is
 * online to carry a query. Otherwise they are sent to the proxy as a plugin-message query through
 * SocialClient. Friend requests and removals always go to the proxy over the acting player's own
 * connection. Store reads run on the injected executor, and proxy failures turn into false or an
 * empty list.
 */
package net.torvaren.core.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.torvaren.api.profile.PlayerProfile;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.social.FriendInfo;
import net.torvaren.api.social.FriendService;
import net.torvaren.api.social.SocialResult;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.platform.CoreServices;
import net.torvaren.shared.social.FriendDocuments;

import org.bukkit.entity.Player;

/**
 * {@link FriendService} for the backend. Reads go to the shared store when the storage mode allows it,
 * otherwise to the proxy through {@link SocialClient}; requests are always forwarded to the proxy.
 *
 * <p>Each proxy call rides a plugin message over an online player's connection: the player the call is
 * about if present, otherwise any online player.
 */
@Singleton
public final class BackendFriendService implements FriendService {

    private final TorvarenCorePlugin plugin;
    private final SocialClient client;
    private final FriendDocuments documents;
    private final ProfileService profiles;
    private final ExecutorService executor;
    /**
     * Fixed at construction from the configured storage mode, so the read path chosen here stays
     * the same for the life of this instance.
     */
    private final boolean shared;

    @Inject
    public BackendFriendService(TorvarenCorePlugin plugin, SocialClient client, CoreServices services,
                                CoreConfig config, ExecutorService executor) {
        this.plugin = plugin;
        this.client = client;
        this.documents = new FriendDocuments(services.documents());
        this.profiles = services.profiles();
        this.executor = executor;
        // MongoDB/MySQL: reads go straight to the store.
        this.shared = sharedStorage(config.storageMode());
    }

    /**
     * True when the backend reads friendships from the central store instead of asking the proxy
     * (MongoDB or MySQL); every other mode keeps the proxy round trip.
     */
    public static boolean sharedStorage(CoreConfig.StorageMode mode) {
        return mode == CoreConfig.StorageMode.MONGO || mode == CoreConfig.StorageMode.MYSQL;
    }

    /**
     * Reads the store directly for shared storage or when no player is online to carry a query,
     * otherwise asks the proxy.
     */
    @Override
    public CompletableFuture<Boolean> areFriends(UUID first, UUID second) {
        // A player is never their own friend, and this answer needs neither the store nor the
        // proxy.
        if (first.equals(second)) {
            return CompletableFuture.completedFuture(false);
        }
        // In shared mode no carrier is looked up; otherwise a null carrier means nobody is online,
        // and the read falls through to the store.
        Player carrier = shared ? null : carrier(first, second);
        if (carrier == null) {
            // Runs the store read on the injected executor, not on the calling thread.
            return CompletableFuture.supplyAsync(() -> documents.areFriends(first, second), executor);
        }
        return client.query(carrier, "are-friends", first, second)
                .thenApply(answer -> flag(answer.get("friends")))
                .exceptionally(failure -> false);
    }

    /** See {@link #areFriends} for the store/proxy split. */
    @Override
    public CompletableFuture<List<FriendInfo>> friends(UUID playerId) {
        Player carrier = shared ? null : carrier(playerId, null);
        if (carrier == null) {
            // Each friend's name is resolved through profileName, which can block this executor
            // thread for up to two seconds per friend.
            return CompletableFuture.supplyAsync(() -> documents.friends(playerId, this::profileName), executor);
        }
        return client.query(carrier, "friends", playerId, null)
                .thenApply(BackendFriendService::friendList)
                .exceptionally(failure -> List.of());
    }

    @Override
    public CompletableFuture<SocialResult> sendRequest(UUID sender, UUID target) {
        // Requests use only the sender's own connection; unlike queries, they never borrow another
        // online player's connection.
        return act(sender, "friend-request", target);
    }

    @Override
    public CompletableFuture<SocialResult> remove(UUID player, UUID friend) {
        return act(player, "friend-remove", friend);
    }

    /**
     * Decodes a listing answer into {@link FriendInfo}. A missing name reads as empty and a missing
     * timestamp as zero; each friend decodes on its own, so a malformed entry is skipped without losing
     * the rest.
     */
    static List<FriendInfo> friendList(JsonObject answer) {
        List<FriendInfo> friends = new ArrayList<>();
        JsonElement raw = answer.get("friends");
        // A missing or non-array "friends" field returns the empty working list straight away.
        if (raw == null || !raw.isJsonArray()) {
            return friends;
        }
        for (JsonElement entry : raw.getAsJsonArray()) {
            if (!entry.isJsonObject()) {
                continue;
            }
            JsonObject item = entry.getAsJsonObject();
            try {
                // An entry with no "uuid" field makes get return null and throws here; that
                // exception, like a malformed UUID string, lands in the catch, so {"name":"x"} is
                // skipped.
                UUID uuid = UUID.fromString(item.get("uuid").getAsString());
                String name = item.has("name") ? item.get("name").getAsString() : "";
                long since = item.has("since") ? item.get("since").getAsLong() : 0L;
                friends.add(new FriendInfo(uuid, name, since));
            } catch (RuntimeException ignored) {
                // one malformed friend must not lose the rest of the list
            }
        }
        // The decoded list is returned as an unmodifiable copy.
        return List.copyOf(friends);
    }

    /**
     * Display name for a friend UUID from the profile service. Waits at most two seconds; a failure or
     * timeout yields empty.
     */
    private Optional<String> profileName(UUID id) {
        try {
            // Interruption, timeout and a failed lookup are all caught by the one Exception
            // handler and give empty.
            return profiles.find(id).get(2, TimeUnit.SECONDS).map(PlayerProfile::getName);
        } catch (Exception lost) {
            return Optional.empty();
        }
    }

    /** Routes one request for the player to the proxy; no such player on this server means unavailable. */
    private CompletableFuture<SocialResult> act(UUID playerId, String action, UUID friend) {
        // Only a player on this server can send a request, because the plugin message needs that
        // player's connection.
        Player player = plugin.getServer().getPlayer(playerId);
        if (player == null) {
            return CompletableFuture.completedFuture(SocialResult.UNAVAILABLE);
        }
        return client.perform(player, action, friend, null);
    }

    /**
     * Player whose connection carries a query: the preferred one, then the fallback, then any online
     * player; null if nobody is online.
     */
    private Player carrier(UUID preferred, UUID fallback) {
        Player ready = plugin.getServer().getPlayer(preferred);
        if (ready == null && fallback != null) {
            ready = plugin.getServer().getPlayer(fallback);
        }
        if (ready != null) {
            return ready;
        }
        // Returns the first player the server's online collection yields, if there is one.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            return online;
        }
        return null;
    }

    /** True only for a JSON boolean {@code true}. */
    private static boolean flag(JsonElement element) {
        // A JSON string "true", a number or null all give false.
        return element != null && element.isJsonPrimitive()
                && element.getAsJsonPrimitive().isBoolean() && element.getAsBoolean();
    }
}
