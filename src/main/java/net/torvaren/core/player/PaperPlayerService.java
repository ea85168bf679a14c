/*
 * Answers player lookups, visibility checks, display names, ranks and typed-name resolution for
 * this server. Players online here are turned into LOCAL NetworkPlayer snapshots from their live
 * Player objects. Other players go through live(), whose null result means the proxy could not
 * answer, and then through stored() presence or offline profiles. Profile and name lookups block
 * for up to five seconds each, so paths that use them run inside thenApplyAsync on the injected
 * executor. A Viewer record captures the viewer's permissions and hidden set once per request, and
 * is then reused by the pure ViewerRules filters.
 */
package net.torvaren.core.player;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.torvaren.api.player.NetworkPlayer;
import net.torvaren.api.player.PlayerAttributes;
import net.torvaren.api.player.PlayerService;
import net.torvaren.api.player.RankDisplay;
import net.torvaren.api.player.ViewerRules;
import net.torvaren.api.profile.PlayerProfile;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.core.nick.NickIdentity;
import net.torvaren.core.nick.NickRegistry;
import net.torvaren.core.nick.NickStore;
import net.torvaren.core.rank.RankFormatProvider;
import net.torvaren.core.social.BackendFriendService;
import net.torvaren.core.vanish.VanishService;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.platform.CoreServices;
import net.torvaren.shared.player.PlayerSnapshots;
import net.torvaren.shared.player.PlayerWire;
import net.torvaren.shared.storage.DocumentStore;

import org.bukkit.entity.Player;

/**
 * The runtime {@link PlayerService}: local players answer in memory; remote targets fall through
 * to a live proxy query, and, when no proxy answers, to the shared-storage presence.
 *
 * <p>Resolution applies the viewer's <em>privileges</em> (may the viewer see the real name? see the
 * vanished?) and the <em>vanish context</em> (which players are hidden from this viewer on this
 * server).
 */
@Singleton
public final class PaperPlayerService implements PlayerService {

    /** Upper bound on one blocking profile lookup. */
    private static final long PROFILE_TIMEOUT_SECONDS = 5;

    private final TorvarenCorePlugin plugin;
    private final ProfileService profiles;
    private final CoreConfig config;
    private final NickRegistry nicks;
    private final NickStore nickStore;
    private final VanishService vanish;
    private final RankFormatProvider ranks;
    private final RealRanks realRanks;
    private final ProxyPlayerQueries proxy;
    private final DocumentStore documents;
    private final ExecutorService executor;
    /**
     * Built from the configured default locale tag; a malformed tag gives a locale with no
     * language instead of throwing.
     */
    private final Locale fallback;
    /**
     * Decides whether stored() reads presence documents at all; without shared storage a stored
     * player is built from its profile alone.
     */
    private final boolean sharedStorage;
    /**
     * One instance for the service's lifetime, returned as-is to every caller.
     */
    private final PlayerAttributes attributes = new PlayerAttributes();

    @Inject
    public PaperPlayerService(TorvarenCorePlugin plugin, ProfileService profiles, CoreConfig config,
                               NickRegistry nicks, NickStore nickStore, VanishService vanish,
                               RankFormatProvider ranks, RealRanks realRanks,
                               ProxyPlayerQueries proxy, CoreServices services,
                               ExecutorService executor) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.config = config;
        this.nicks = nicks;
        this.nickStore = nickStore;
        this.vanish = vanish;
        this.ranks = ranks;
        this.realRanks = realRanks;
        this.proxy = proxy;
        this.documents = services.documents();
        this.executor = executor;
        this.fallback = Locale.forLanguageTag(config.defaultLocale());
        this.sharedStorage = BackendFriendService.sharedStorage(config.storageMode());
    }

    /** The viewer's privileges and hidden players - everything pure resolution needs. */
    private record Viewer(UUID uuid, boolean privileged, boolean seesVanished, Set<UUID> hiddenHere) {
        /**
         * Uses the privilege flag captured when the Viewer was built, so it does not check
         * permissions again for each candidate.
         */
        boolean reveals(NetworkPlayer target) {
            return ViewerRules.revealsRealName(uuid, target.uuid(), privileged);
        }

        boolean sees(NetworkPlayer target) {
            // The hidden set is checked first. A LOCAL target that passes it is visible, because
            // vanish rules for local players were already applied when the set was built; remote
            // targets go to ViewerRules with the vanish-see flag.
            if (hiddenHere.contains(target.uuid())) return false;
            return target.source() == NetworkPlayer.Source.LOCAL
                    || ViewerRules.canSee(uuid, target, seesVanished);
        }
    }

    // --- lookups -----------------------------------------------------------------------

    @Override
    public Optional<NetworkPlayer> online(UUID player) {
        // A null UUID gives empty without asking the server; a found player's snapshot includes
        // ranks.
        Player online = player == null ? null : plugin.getServer().getPlayer(player);
        return online == null ? Optional.empty() : Optional.of(snapshot(online, true));
    }

    @Override
    public Collection<NetworkPlayer> onlinePlayers() {
        return snapshots(true);
    }

    @Override
    public CompletableFuture<Optional<NetworkPlayer>> find(UUID player) {
        // A local hit completes at once; otherwise the UUID goes to remote() as a batch of one.
        Optional<NetworkPlayer> here = online(player);
        if (here.isPresent()) return CompletableFuture.completedFuture(here);
        return remote(List.of(player)).thenApply(found -> found.stream().findFirst());
    }

    @Override
    public CompletableFuture<List<NetworkPlayer>> findAll(Collection<UUID> players) {
        Map<UUID, NetworkPlayer> here = new LinkedHashMap<>();
        List<UUID> elsewhere = new ArrayList<>();
        // Duplicates are dropped so each UUID is looked up only once.
        for (UUID uuid : players.stream().distinct().toList()) {
            online(uuid).ifPresentOrElse(found -> here.put(uuid, found), () -> elsewhere.add(uuid));
        }
        return remote(elsewhere).thenApply(found -> {
            Map<UUID, NetworkPlayer> all = new LinkedHashMap<>(here);
            found.forEach(player -> all.put(player.uuid(), player));
            List<NetworkPlayer> ordered = new ArrayList<>();
            // The result is rebuilt in the order of first appearance in the input, and missing
            // players are left out. For example, [B, A, B] with A local and B found remotely gives
            // [B, A].
            players.stream().distinct().map(all::get).filter(Objects::nonNull).forEach(ordered::add);
            return List.copyOf(ordered);
        });
    }

    @Override
    public CompletableFuture<Optional<NetworkPlayer>> findByRealName(String realName) {
        // An implausible name returns empty without a profile lookup.
        if (!ViewerRules.plausibleName(realName)) return CompletableFuture.completedFuture(Optional.empty());
        String name = realName.trim();
        // Matched case-insensitively against rank-free snapshots, which are cheaper to build; the
        // match is then rebuilt with ranks through online().
        Optional<NetworkPlayer> here = snapshots(false).stream()
                .filter(player -> player.realName().equalsIgnoreCase(name)).findFirst();
        if (here.isPresent()) {
            return CompletableFuture.completedFuture(online(here.get().uuid()));
        }
        // Otherwise the name is turned into a UUID by the profile service and passed to find();
        // the cast lets both branches share one CompletionStage type.
        return profiles.lookup(name).thenCompose(uuid -> (CompletionStage<Optional<NetworkPlayer>>) uuid
                .map(this::find)
                .orElseGet(() -> CompletableFuture.completedFuture(Optional.empty())));
    }

    @Override
    public Locale locale(UUID player) {
        // A null UUID gets the fallback locale.
        if (player == null) return fallback;
        Player online = plugin.getServer().getPlayer(player);
        if (online != null) return PlayerLocales.of(online, profiles);
        // Offline players use only the cached profile, with no blocking fetch, and otherwise get
        // the fallback.
        return profiles.getCached(player).map(profile -> PlayerSnapshots.locale(profile, fallback)).orElse(fallback);
    }

    // --- identity ----------------------------------------------------------------------

    @Override
    public boolean revealsRealName(UUID viewer, UUID target) {
        // A null viewer counts as privileged, so it always sees real names.
        return ViewerRules.revealsRealName(viewer, target, privileged(viewer));
    }

    // --- visibility --------------------------------------------------------------------

    @Override
    public boolean canSee(UUID viewer, NetworkPlayer target) {
        // A null viewer sees everyone.
        if (viewer == null) return true;
        Player watcher = plugin.getServer().getPlayer(viewer);
        Player watched = plugin.getServer().getPlayer(target.uuid());
        // Both local: ask the vanish service directly.
        if (watcher != null && watched != null) {
            return vanish.canSee(watcher, watched);
        }
        // When either side is not on this server, ViewerRules decides. A viewer not on this server
        // has no vanish-see permission.
        return ViewerRules.canSee(viewer, target, watcher != null && watcher.hasPermission("torvaren.vanish.see"));
    }

    // --- display -----------------------------------------------------------------------

    @Override
    public String displayName(UUID viewer, UUID target) {
        Player online = target == null ? null : plugin.getServer().getPlayer(target);
        // Targets that are not online here get an empty string, not a stored name.
        if (online == null) return "";
        Optional<NickRegistry.Shown> shown = nicks.shown(target);
        if (shown.isEmpty()) return online.getName();
        // A nicked target shows its real name only to viewers allowed to see it, and its nick to
        // everyone else.
        return revealsRealName(viewer, target) ? shown.get().realName() : shown.get().nick();
    }

    @Override
    public RankDisplay rank(UUID viewer, UUID target) {
        Player online = target == null ? null : plugin.getServer().getPlayer(target);
        if (online == null) return RankDisplay.NONE;
        // The real rank is shown only when the target is nicked and the viewer may see real names;
        // every other case uses the injected provider.
        if (nicks.nicked(target) && revealsRealName(viewer, target)) {
            return realRanks.display(online);
        }
        return RealRanks.display(ranks, online);
    }

    // --- resolution --------------------------------------------------------------------

    @Override
    public Optional<NetworkPlayer> resolveOnline(UUID viewer, String typed) {
        Viewer context = viewer(viewer);
        // Synchronous and local only: no proxy or profile lookup happens here.
        return complete(ViewerRules.resolve(snapshots(false), typed, context::reveals, context::sees));
    }

    @Override
    public CompletableFuture<Optional<NetworkPlayer>> resolve(UUID viewer, String typed) {
        Viewer context = viewer(viewer);
        List<NetworkPlayer> here = snapshots(false);
        Optional<NetworkPlayer> local = ViewerRules.resolve(here, typed, context::reveals, context::sees);
        // && binds tighter than ||, so this returns early when either a local online match exists
        // or the name is implausible.
        if (local.isPresent() && local.get().online() || !ViewerRules.plausibleName(typed)) {
            return CompletableFuture.completedFuture(complete(local));
        }
        String name = typed.trim();
        // Runs on the executor because the body blocks on profile() and lookup().
        return live(List.of(), List.of(name)).thenApplyAsync(entries -> {
            Map<UUID, NetworkPlayer> candidates = new LinkedHashMap<>();
            // Local snapshots go in first, so putIfAbsent keeps them over proxy entries for the
            // same UUID.
            here.forEach(player -> candidates.put(player.uuid(), player));
            // A non-null list means the proxy answered; a null list means it did not, and the nick
            // store's claim owner for this name is loaded from stored presence instead.
            if (entries != null) {
                for (PlayerWire.Live entry : entries) {
                    candidates.putIfAbsent(entry.uuid(), PlayerSnapshots.live(entry, profile(entry.uuid()),
                            fallback, System.currentTimeMillis(), NetworkPlayer.Source.PROXY));
                }
            } else {
                nickStore.claim(name).map(NickStore.Claim::owner)
                        .filter(owner -> !candidates.containsKey(owner))
                        .flatMap(this::stored)
                        .ifPresent(player -> candidates.put(player.uuid(), player));
            }
            // The name's profile UUID is added last if it is not already present. When the proxy
            // answered, a player missing from its list is treated as offline; otherwise stored
            // presence decides.
            lookup(name).filter(owner -> !candidates.containsKey(owner))
                    .flatMap(owner -> entries != null
                            ? profile(owner).map(this::offline)
                            : stored(owner))
                    .ifPresent(player -> candidates.put(player.uuid(), player));
            // The merged candidates are resolved with the same viewer rules as the local step, and
            // a LOCAL winner is expanded by complete().
            return complete(ViewerRules.resolve(candidates.values(), name, context::reveals, context::sees));
        }, executor);
    }

    @Override
    public List<String> suggestions(UUID viewer, String prefix) {
        Viewer context = viewer(viewer);
        // Suggestions come only from players on this server, filtered by the viewer's rules.
        return ViewerRules.suggestions(snapshots(false), prefix, context::reveals, context::sees);
    }

    @Override
    public PlayerAttributes attributes() {
        return attributes;
    }

    // --- internals ---------------------------------------------------------------------

    /** Batch remote lookup; players that cannot be found are simply absent from the result. */
    private CompletableFuture<List<NetworkPlayer>> remote(List<UUID> players) {
        // An empty batch completes at once, with no proxy round trip.
        if (players.isEmpty()) return CompletableFuture.completedFuture(List.of());
        return live(players, List.of()).thenApplyAsync(entries -> {
            Map<UUID, PlayerWire.Live> byUuid = new LinkedHashMap<>();
            // When the proxy fails, entries is null and the map stays empty; the null itself is
            // checked below.
            if (entries != null) entries.forEach(entry -> byUuid.put(entry.uuid(), entry));
            List<NetworkPlayer> found = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (UUID uuid : players) {
                Optional<NetworkPlayer> player;
                // Each UUID is handled in one of three ways. With no proxy answer it comes from
                // stored presence. When the proxy answered without it, it becomes an offline
                // profile. When the proxy listed it, it becomes a live PROXY snapshot stamped with
                // one shared time for the whole batch.
                if (entries == null) player = stored(uuid);
                else if (byUuid.containsKey(uuid)) {
                    player = Optional.of(PlayerSnapshots.live(byUuid.get(uuid), profile(uuid),
                            fallback, now, NetworkPlayer.Source.PROXY));
                } else {
                    player = profile(uuid).map(this::offline);
                }
                player.ifPresent(found::add);
            }
            return List.copyOf(found);
        }, executor);
    }

    /**
     * A live proxy query, or {@code null} when the proxy is unreachable or the query fails; callers
     * then fall back to shared-storage presence.
     */
    private CompletableFuture<List<PlayerWire.Live>> live(List<UUID> players, List<String> names) {
        if (!proxy.reachable()) return CompletableFuture.completedFuture(null);
        // A failed query is turned into null, so callers treat it the same as an unreachable
        // proxy.
        return proxy.query(players, names).exceptionally(error -> null);
    }

    /** A player from shared-storage presence plus the nick index. */
    private Optional<NetworkPlayer> stored(UUID player) {
        Optional<PlayerSnapshots.StoredPresence> presence = sharedStorage
                ? documents.find("presence", player.toString()).flatMap(PlayerSnapshots.StoredPresence::fromJson)
                : Optional.empty();
        // Honour a stored nick only while the stored presence says the player is online.
        Optional<String> nick = presence.filter(PlayerSnapshots.StoredPresence::online).isPresent()
                ? nickStore.owner(player).map(NickIdentity::name) : Optional.empty();
        return PlayerSnapshots.stored(player, presence, nick, profile(player), fallback);
    }

    private NetworkPlayer offline(PlayerProfile profile) {
        return PlayerSnapshots.offline(profile, fallback);
    }

    private Optional<PlayerProfile> profile(UUID player) {
        try {
            // Blocks the calling thread for up to five seconds; every caller already runs on the
            // executor.
            return profiles.find(player).get(PROFILE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (Exception e) {
            // A failed lookup reads exactly like no profile.
            return Optional.empty();
        }
    }

    /**
     * The UUID known for this name, or empty; a timed-out or failed lookup is reported as unknown
     * instead of escaping {@code resolve} as an exception.
     */
    private Optional<UUID> lookup(String name) {
        try {
            // Blocks like profile(), for up to five seconds, and returns empty on timeout,
            // interruption or failure.
            return profiles.lookup(name).get(PROFILE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Replaces a <em>local</em> match with a full snapshot of the live {@link Player}, keeping the
     * match's offline state; other matches are returned unchanged.
     */
    private Optional<NetworkPlayer> complete(Optional<NetworkPlayer> match) {
        return match.map(found -> {
            // Proxy, stored and offline matches are already complete, so they are passed through.
            if (found.source() != NetworkPlayer.Source.LOCAL) return found;
            Player online = plugin.getServer().getPlayer(found.uuid());
            // A LOCAL match whose player has since left is returned as matched instead of being
            // dropped.
            if (online == null) return found;
            NetworkPlayer full = snapshot(online, true);
            // The rebuilt snapshot is marked offline when the match was offline, so the match's
            // online state is kept.
            return found.online() ? full : full.asOffline();
        });
    }

    private Viewer viewer(UUID viewer) {
        // A null viewer is treated as unrestricted: privileged, sees vanished players, and has
        // nothing hidden.
        if (viewer == null) return new Viewer(null, true, true, Set.of());
        Player watcher = plugin.getServer().getPlayer(viewer);
        Set<UUID> hidden = new HashSet<>();
        for (Player target : plugin.getServer().getOnlinePlayers()) {
            // A viewer on this server uses vanish.canSee for each player; any other viewer has
            // only vanished players hidden.
            boolean visible = watcher != null ? vanish.canSee(watcher, target) : !vanish.vanished(target);
            if (!visible) hidden.add(target.getUniqueId());
        }
        boolean privileged = watcher != null && watcher.hasPermission("torvaren.nick.realname");
        boolean seesVanished = watcher != null && watcher.hasPermission("torvaren.vanish.see");
        // Copied into an immutable set before being stored in the record.
        return new Viewer(viewer, privileged, seesVanished, Set.copyOf(hidden));
    }

    private boolean privileged(UUID viewer) {
        if (viewer == null) return true;
        Player watcher = plugin.getServer().getPlayer(viewer);
        return watcher != null && watcher.hasPermission("torvaren.nick.realname");
    }

    private List<NetworkPlayer> snapshots(boolean withRanks) {
        List<NetworkPlayer> players = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) players.add(snapshot(player, withRanks));
        return List.copyOf(players);
    }

    private NetworkPlayer snapshot(Player player, boolean withRanks) {
        UUID uuid = player.getUniqueId();
        Optional<NickRegistry.Shown> shown = nicks.shown(uuid);
        // The real name comes from the nick registry when the player is nicked, and from the
        // Bukkit name otherwise.
        String realName = shown.map(NickRegistry.Shown::realName).orElse(player.getName());
        RankDisplay rank = withRanks ? RealRanks.display(ranks, player) : RankDisplay.NONE;
        // A separate real rank is computed only for nicked players with ranks requested; otherwise
        // it equals rank, which is NONE without ranks.
        RankDisplay realRank = withRanks && shown.isPresent() ? realRanks.display(player) : rank;
        // The level comes from the cached profile only, and is 0 when no profile is cached.
        int level = profiles.getCached(uuid).map(PlayerProfile::getLevel).orElse(0);
        // Always online, stamped with the current time and this server's configured ID, with the
        // vanish flag read live.
        return new NetworkPlayer(uuid, realName, shown.map(NickRegistry.Shown::nick).orElse(""),
                PlayerLocales.of(player, profiles), config.serverId(), player.getWorld().getName(), true,
                vanish.vanished(player), rank, realRank, level, System.currentTimeMillis(),
                NetworkPlayer.Source.LOCAL);
    }
}
