/*
 * Manages player nicknames on this server. At pre-login it decides whether a player joins
 * disguised. It keeps a session per present player through join and quit, and changes or removes
 * nicks on request. Claims, skin loads and profile writes run on the executor, then control
 * returns to the main thread to swap the game profile. A watcher timer reconciles every session
 * against the server, world and round policy, and an optional timer sends action-bar reminders.
 * start must run first: until running is set, pre-login, join and every change return early or
 * report DISABLED.
 */
package net.torvaren.core.nick;

import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.torvaren.api.event.EventBus;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.nick.NickChangedEvent;
import net.torvaren.api.nick.NickResult;
import net.torvaren.api.nick.NickService;
import net.torvaren.api.profile.PlayerProfile;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.server.GameState;
import net.torvaren.api.server.NetworkServer;
import net.torvaren.api.server.ServerDirectory;
import net.torvaren.core.ModuleState;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.core.tablist.TablistManager;
import net.torvaren.core.vanish.VanishService;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.status.SimpleGameStateService;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Guice creates a single instance, so all sessions, pending logins and round markers live in this
 * one object and are shared by the login thread, the executor and the main thread.
 */
@Singleton
public final class NickManager implements NickService {

    /**
     * USE, CUSTOM and AUTO make up NICK_PERMISSIONS below; OTHERS and REALNAME are not checked
     * anywhere in this class.
     */
    public static final String PERMISSION_USE = "torvaren.nick.use";
    public static final String PERMISSION_CUSTOM = "torvaren.nick.custom";
    public static final String PERMISSION_AUTO = "torvaren.nick.auto";
    public static final String PERMISSION_OTHERS = "torvaren.nick.others";
    public static final String PERMISSION_REALNAME = "torvaren.nick.realname";

    /** The permissions that let a player wear a nick at all; any one suffices. */
    public static final List<String> NICK_PERMISSIONS = List.of(
            PERMISSION_USE, PERMISSION_CUSTOM, PERMISSION_AUTO);

    /** How often a whole pass re-checks every player. */
    private static final long WATCH_INTERVAL_TICKS = 10;
    /** The action-bar reminder ticks once a second. */
    private static final long REMINDER_INTERVAL_TICKS = 20;
    /** The reminder stops resending this long before it ends. */
    private static final long ACTION_BAR_VISIBLE_MILLIS = 2_000;
    /** How many random names are tried before generation gives up. */
    private static final int GENERATED_ATTEMPTS = 40;
    /** How long a pre-login decision is kept waiting for its join. */
    private static final long LOGIN_TTL_MILLIS = 15 * 60 * 1000;
    /** How long a pre-login waits for another player's nick to free the name. */
    private static final long RENICK_TIMEOUT_SECONDS = 5;

    private final TorvarenCorePlugin plugin;
    private final NickSettings settings;
    /**
     * Every store call in this class runs from the pre-login thread or from tasks on the executor,
     * so the store's lookups stay off the main thread.
     */
    private final NickStore store;
    private final SkinPool skins;
    /**
     * Holds what each player shows right now (nick, real name, skin); show and reveal update it
     * before swapping the profile and roll it back when the swap fails.
     */
    private final NickRegistry registry;
    private final NickPermissions permissions;
    private final FakeRankFormat fakeRank;
    private final ProfileService profiles;
    private final LocaleService locale;
    private final EventBus events;
    private final ExecutorService executor;
    private final SimpleGameStateService gameState;
    private final ServerDirectory directory;
    private final CoreConfig config;
    private final ModuleState modules;
    private final TablistManager tablist;
    private final VanishService vanish;
    private final NickNames names;
    /**
     * One Session per present player, put on join and removed on quit. Async callbacks compare
     * sessions.get(uuid) with the session they captured to detect a quit or rejoin in between.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /** Pre-login decisions waiting for their join. */
    private final Map<UUID, LoginState> logins = new ConcurrentHashMap<>();
    /** Explicit per-player round marks; they override the game state. */
    private final Map<UUID, Boolean> roundMarkers = new ConcurrentHashMap<>();

    /**
     * Set by start and cleared by stop; volatile because pre-login reads it on the login thread
     * and the executor reads it in change.
     */
    private volatile boolean running;
    /**
     * The network group of this server, resolved in start from the server directory; it stays
     * "default" when the server id is not listed there.
     */
    private volatile String group = "default";
    /**
     * Located in start and possibly null or unavailable; swap then skips index renames, and
     * handleQuit puts the login name back by hand.
     */
    private PlayerNameIndex nameIndex;
    /**
     * Kept so stop can cancel the repeating tasks; reminder stays null when the action bar is
     * turned off.
     */
    private BukkitTask watcher;
    private BukkitTask reminder;
    /**
     * Per nicked player, the nick last announced and the time its reminder period ends; remind
     * drops entries of players who no longer show a nick.
     */
    private final Map<UUID, Reminder> reminders = new ConcurrentHashMap<>();

    /**
     * Only stores the collaborators and builds the name source from the configured list, generator
     * and blocked names; no task runs and no session exists until start.
     */
    @Inject
    public NickManager(TorvarenCorePlugin plugin, NickSettings settings, NickStore store, SkinPool skins,
                       NickRegistry registry, NickPermissions permissions, FakeRankFormat fakeRank,
                       ProfileService profiles, LocaleService locale, EventBus events, ExecutorService executor,
                       SimpleGameStateService gameState, ServerDirectory directory, CoreConfig config,
                       ModuleState modules, TablistManager tablist, VanishService vanish) {
        this.plugin = plugin;
        this.settings = settings;
        this.store = store;
        this.skins = skins;
        this.registry = registry;
        this.permissions = permissions;
        this.fakeRank = fakeRank;
        this.profiles = profiles;
        this.locale = locale;
        this.events = events;
        this.executor = executor;
        this.gameState = gameState;
        this.directory = directory;
        this.config = config;
        this.modules = modules;
        this.tablist = tablist;
        this.vanish = vanish;
        names = new NickNames(settings.names().list(), settings.names().generator(), settings.names().blocked());
    }

    /** Starts the skin pool, the sessions of everyone already online and the watcher. */
    public void start() {
        // The group is resolved first because nicksShownHere, used by the join loop and the log
        // line below, depends on it.
        group = directory.byName(config.serverId()).map(NetworkServer::group).orElse("default");
        // Located before any session exists, so handleQuit can rely on the result for every
        // session created from here on.
        nameIndex = PlayerNameIndex.locate(plugin.getServer(), plugin.getLogger());
        // Set before the join loop because handleJoin returns at once while running is false.
        running = true;
        settings.problems().forEach(problem -> plugin.getLogger().warning("nick.yml: " + problem));
        skins.start();
        // Players already online have no pre-login state, so handleJoin falls back to their cached
        // profile settings and the live player.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            handleJoin(player);
        }
        // Both timers run on the main thread. The first watcher pass starts after one interval of
        // 10 ticks.
        watcher = plugin.getServer().getScheduler().runTaskTimer(plugin, this::watch,
                WATCH_INTERVAL_TICKS, WATCH_INTERVAL_TICKS);
        if (settings.actionBar()) {
            reminder = plugin.getServer().getScheduler().runTaskTimer(plugin, this::remind,
                    REMINDER_INTERVAL_TICKS, REMINDER_INTERVAL_TICKS);
        }
        plugin.getLogger().info("Nicks on '" + config.serverId() + "' (group " + group + "): where "
                + settings.policy().where().key() + ", when " + settings.policy().when().key()
                + ", auto nick " + (settings.policy().autoNick() ? "on" : "off")
                + ", shown here now: " + nicksShownHere());
    }

    /** Cancels the tasks, stops the skin pool and removes every permission disguise. */
    public void stop() {
        // Cleared first, so pre-login, join and change handling stop creating new state while the
        // tasks are torn down.
        running = false;
        for (BukkitTask task : new BukkitTask[]{watcher, reminder}) {
            if (task != null) {
                task.cancel();
            }
        }
        watcher = null;
        reminder = null;
        skins.stop();
        // Sessions and registry entries are left as they are; only the permission disguises are
        // removed, so players keep the name they currently show.
        permissions.undisguiseAll();
    }

    public boolean running() {
        return running;
    }

    /** Whether the nick policy of this server hands out automatic nicks. */
    public boolean autoNickUsedHere() {
        return settings.policy().autoNick();
    }

    // -- the login and join path --------------------------------------------

    /**
     * Decides the nick of a login before the player joins, off the main thread. A name that another
     * online player wears as a nick is freed first, or the login is refused.
     */
    void handlePreLogin(AsyncPlayerPreLoginEvent event) {
        // A decision left from an earlier attempt is dropped first, so a refused or aborted login
        // never carries into this one.
        UUID uuid = event.getUniqueId();
        logins.remove(uuid);
        if (!running) {
            return;
        }
        Optional<Map<String, String>> stored = settingsOf(uuid);
        // Without a cached profile there is nothing to decide here; the join then builds its
        // session from the live player instead.
        if (stored.isEmpty()) {
            return;
        }
        Map<String, String> profileSettings = stored.get();
        // The cached profile name wins over the name sent with the login, so the real name stays
        // the one stored for this uuid.
        String realName = profiles.getCached(uuid).map(PlayerProfile::getName).orElse(event.getName());
        // Copied now, before the login profile may be replaced below, so the real textures can be
        // restored on reveal.
        List<ProfileProperty> realProperties = List.copyOf(event.getPlayerProfile().getProperties());

        // An online player who wears this player's real name as a nick must give it up first; an
        // entry for this same uuid is ignored.
        Optional<UUID> holder = registry.byNick(realName).filter(owner -> !owner.equals(uuid));
        // When the rename fails or times out, the login is refused with a retry message in the
        // default locale, so two players never show one name.
        if (holder.isPresent() && !freeNameBeforeLogin(holder.get(), realName)) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    locale.render("nick.login-retry", Locale.forLanguageTag(config.defaultLocale())));
            return;
        }

        long now = System.currentTimeMillis();
        // The store decides which stored nick, if any, this player still holds, given the current
        // time and the claim expiry.
        Optional<NickIdentity> identity = store.resolve(uuid, profileSettings, now, claimExpiry());
        // A name lastingly taken by someone else is given up.
        Conflict conflict = identity.map(found -> conflict(found.name(), uuid, now)).orElse(Conflict.FREE);
        // A LASTING conflict, for example the name now belonging to a known player, releases the
        // claim for good. A TRANSIENT one keeps the nick stored but unshown for this join.
        if (conflict == Conflict.LASTING) {
            store.release(uuid, identity.get().name());
            identity = Optional.empty();
        }
        // Permissions are checked through the pre-login view because no Player exists yet. An auto
        // nick needs both the profile flag and the auto permission.
        boolean allowedHere = permissions.mayAtLogin(uuid, NICK_PERMISSIONS);
        boolean autoWanted = Boolean.parseBoolean(profileSettings.get("nick.auto"))
                && permissions.mayAtLogin(uuid, List.of(PERMISSION_AUTO));
        // While another session still uses the name, the player joins under the real name.
        NickPolicy.Action action = allowedHere && conflict != Conflict.TRANSIENT
                ? settings.policy().decide(NickPolicy.Moment.JOIN, nicksShownHere(),
                        inRound(uuid), identity.isPresent(), autoWanted)
                : NickPolicy.Action.REAL;
        // GENERATE claims a fresh name now, of kind ROUND or AUTO per the policy. If no name is
        // free, identity is empty and the player joins under the real name.
        if (action == NickPolicy.Action.GENERATE) {
            identity = generate(uuid, now, null, autoKind());
        }
        // shown is what the player wears at join. identity is kept even when not shown, so the
        // session still knows the stored nick.
        NickIdentity shown = action == NickPolicy.Action.REAL ? null : identity.orElse(null);
        // The state is stored before the profile is replaced, so usedByOtherSession already counts
        // this login's names for everyone else.
        logins.put(uuid, new LoginState(realName, realProperties, identity.orElse(null), shown, now));

        // The profile is saved only when its settings changed, for example after a release or a
        // generated nick; mirror edits the settings map taken from the cached profile.
        if (mirror(profileSettings, identity.orElse(null))) {
            profiles.getCached(uuid).ifPresent(profiles::save);
        }
        // The login profile keeps the uuid but carries the nick as its name and the nick skin in
        // place of the real textures, so the player joins already disguised.
        if (shown != null) {
            event.setPlayerProfile(profileOf(uuid, shown.name(),
                    disguisedProperties(shown, skinFor(shown), realProperties)));
        }
        // Refreshes the claim's use time; a failure is only logged and never blocks the login.
        identity.ifPresent(found -> touchQuietly(uuid, found, now));
    }

    /** Forgets the pre-login decision for a player. */
    void discardLogin(UUID uuid) {
        logins.remove(uuid);
    }

    /** Starts the session of a joining player. */
    void handleJoin(Player player) {
        if (!running) {
            return;
        }
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        // Pre-login states older than LOGIN_TTL_MILLIS (15 × 60 × 1000 = 900,000 ms, 15 minutes)
        // are swept on every join, besides the watcher's sweep.
        logins.values().removeIf(state -> now - state.created() > LOGIN_TTL_MILLIS);
        // Removing the entry consumes the decision for this join; without one, the values are
        // rebuilt from the cached profile and the live player.
        LoginState login = logins.remove(uuid);
        String realName = login != null ? login.realName()
                : profiles.getCached(uuid).map(PlayerProfile::getName).orElse(player.getName());
        List<ProfileProperty> realProperties = login != null ? login.realProperties()
                : List.copyOf(player.getPlayerProfile().getProperties());
        // loginName is the name the player joined with, which is the nick for a disguised login;
        // handleQuit and Session.uses compare against it.
        Session session = new Session(uuid, realName, player.getName(), realProperties);
        session.identity = login != null ? login.identity()
                : settingsOf(uuid).flatMap(NickManager::fromSettings).orElse(null);
        session.inRound = inRound(uuid);
        // Denied when the player holds none of the nick permissions.
        session.denied = NICK_PERMISSIONS.stream().noneMatch(player::hasPermission);
        sessions.put(uuid, session);
        // A disguised login is registered now, with a registry entry, a permission disguise and a
        // change event from the real name to the nick.
        if (login != null && login.shown() != null) {
            session.shown = login.shown();
            registry.put(uuid, new NickRegistry.Shown(login.shown().name(), realName, login.shown().skin()));
            disguisePermissions(uuid);
            events.publish(new NickChangedEvent(uuid, realName, realName, login.shown().name(), true));
        }
        // Checked after the session is stored. revealDenied checks everything again, since the
        // player may leave or change before the task runs.
        if (session.denied && session.shown != null) {
            // The login was already disguised: reveal it on the next tick.
            plugin.getServer().getScheduler().runTask(plugin, () -> revealDenied(player, session));
        }
    }

    /** Ends the session of a quitting player. */
    void handleQuit(Player player) {
        UUID uuid = player.getUniqueId();
        // The session, round marker, registry entry and permission disguise are all dropped,
        // whether or not the player was nicked.
        Session session = sessions.remove(uuid);
        roundMarkers.remove(uuid);
        registry.remove(uuid);
        permissions.undisguise(uuid);
        // Without a usable name index, the login name is put back by hand.
        if (session != null && (nameIndex == null || !nameIndex.available())
                && !player.getName().equals(session.loginName)) {
            // Only runs when the player still carries a name other than the one they joined with.
            restoreLoginName(player, session.loginName);
        }
    }

    // -- queries --------------------------------------------------------------

    @Override
    public boolean isNicked(UUID player) {
        return registry.nicked(player);
    }

    @Override
    public Optional<String> shownNick(UUID player) {
        return registry.shown(player).map(NickRegistry.Shown::nick);
    }

    @Override
    public Optional<String> storedNick(UUID player) {
        // A present player's session answers even when the nick is stored but not shown. Otherwise
        // the cached profile settings are read, which gives empty for an uncached player.
        Session session = sessions.get(player);
        if (session != null) {
            return Optional.ofNullable(session.identity).map(NickIdentity::name);
        }
        return settingsOf(player).flatMap(NickManager::fromSettings).map(NickIdentity::name);
    }

    @Override
    public Optional<String> realName(UUID player) {
        // The session holds the real name from the login; for absent players only the cached
        // profile is consulted.
        Session session = sessions.get(player);
        if (session != null) {
            return Optional.of(session.realName);
        }
        return profiles.getCached(player).map(PlayerProfile::getName);
    }

    @Override
    public Optional<UUID> findByNick(String nick) {
        return registry.byNick(nick);
    }

    @Override
    public Collection<UUID> nickedPlayers() {
        // The registry's keys are the players showing a nick right now, not those who only have
        // one stored.
        return registry.all().keySet();
    }

    @Override
    public CompletableFuture<Optional<UUID>> lookupNick(String nick) {
        // A player showing the nick on this server answers at once; otherwise the claim store is
        // asked on the executor.
        Optional<UUID> online = registry.byNick(nick);
        if (online.isPresent()) {
            return CompletableFuture.completedFuture(online);
        }
        return lookupClaim(nick).thenApply(claim -> claim.map(NickStore.Claim::owner));
    }

    /** The unexpired claim on a nick, looked up off the main thread. */
    public CompletableFuture<Optional<NickStore.Claim>> lookupClaim(String nick) {
        // Malformed names are answered without touching the store.
        if (!NickNames.validFormat(nick)) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        long now = System.currentTimeMillis();
        return CompletableFuture.supplyAsync(
                () -> store.claim(nick).filter(claim -> !claim.expired(now, claimExpiry())), executor);
    }

    // -- changes ---------------------------------------------------------------

    @Override
    public CompletableFuture<NickResult> nickRandom(UUID player) {
        // A null name makes change generate one; keepKind false makes the new nick MANUAL.
        return change(player, null, false);
    }

    @Override
    public CompletableFuture<NickResult> nick(UUID player, String name) {
        // Blocked or malformed names fail here, before the session or its busy flag is touched.
        if (!names.allowed(name)) {
            return CompletableFuture.completedFuture(NickResult.of(NickResult.Status.INVALID_NAME, name));
        }
        return change(player, name, false);
    }

    @Override
    public CompletableFuture<NickResult> unnick(UUID player) {
        if (!running) {
            return CompletableFuture.completedFuture(NickResult.of(NickResult.Status.DISABLED));
        }
        Session session = sessions.get(player);
        if (session == null) {
            return CompletableFuture.completedFuture(NickResult.of(NickResult.Status.NOT_ONLINE));
        }
        // The identity is captured before the async part, so the release targets the nick held
        // when the request was made.
        NickIdentity identity = session.identity;
        if (identity == null && session.shown == null) {
            return CompletableFuture.completedFuture(NickResult.of(NickResult.Status.NOT_NICKED, session.realName));
        }
        // busy serialises work per player: a second request while one runs gets BUSY instead of
        // waiting.
        if (!session.busy.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(NickResult.of(NickResult.Status.BUSY));
        }
        CompletableFuture<NickResult> result = new CompletableFuture<>();
        // Releasing the claim and clearing nick.name and nick.skin run on the executor; join
        // blocks there until the profile write is done.
        CompletableFuture.runAsync(() -> {
            if (identity != null) {
                store.release(player, identity.name());
            }
            profiles.modify(player, profile -> mirror(profile.getSettings(), null)).join();
        }, executor).whenComplete((unused, error) -> onMain(() -> {
            // Back on the main thread busy is cleared before anything else, so every outcome,
            // failure included, frees the session.
            session.busy.set(false);
            if (error != null) {
                plugin.getLogger().log(Level.WARNING, "Could not remove the nick of " + session.realName, error);
                result.complete(NickResult.of(NickResult.Status.FAILED));
                return;
            }
            // If the player quit or rejoined meanwhile, the stored nick is gone but this session
            // is stale, so the result is REMOVED without touching the session.
            if (sessions.get(player) != session) {
                result.complete(NickResult.of(NickResult.Status.REMOVED, session.realName));
                return;
            }
            session.identity = null;
            // optedOut keeps reconcile from rolling a new auto nick until setAutoNick enables it
            // again or a later change succeeds.
            session.optedOut = true;
            Player online = plugin.getServer().getPlayer(player);
            // If the player cannot be refreshed now, the nick stays shown for the moment; later
            // reconcile passes act on the cleared identity.
            if (online != null && session.shown != null && canRefresh(online)) {
                reveal(online, session);
            }
            result.complete(NickResult.of(NickResult.Status.REMOVED, session.realName));
        }));
        return result;
    }

    @Override
    public boolean autoNick(UUID player) {
        // Reads the cached profile flag only; the auto permission is checked where the flag is
        // used.
        return settingsOf(player).map(stored -> Boolean.parseBoolean(stored.get("nick.auto"))).orElse(false);
    }

    @Override
    public CompletableFuture<Void> setAutoNick(UUID player, boolean enabled) {
        // Only the profile flag changes here; reconcile reads it only on a pass that sees a round
        // start.
        return profiles.modify(player, profile -> {
            if (enabled) {
                profile.getSettings().put("nick.auto", "true");
            } else {
                profile.getSettings().remove("nick.auto");
            }
        }).thenAccept(profile -> {
            Session session = sessions.get(player);
            if (session != null && enabled) {
                // Enabling the auto nick again ends an earlier opt-out.
                session.optedOut = false;
            }
        });
    }

    // -- rounds -----------------------------------------------------------------

    @Override
    public void markInRound(UUID player, boolean inRound) {
        // Stored before reconciling, so the immediate reconcile already sees the new mark through
        // inRound.
        roundMarkers.put(player, inRound);
        reconcileSoon(player);
    }

    @Override
    public void clearRoundMarker(UUID player) {
        // Reconciles only when a mark was actually present.
        if (roundMarkers.remove(player) != null) {
            reconcileSoon(player);
        }
    }

    /** An explicit round marker wins; without one, the game state decides. */
    @Override
    public boolean inRound(UUID player) {
        Boolean marker = roundMarkers.get(player);
        if (marker != null) {
            return marker;
        }
        // Without a mark, a player counts as in a round when the current game state is one of the
        // configured round states.
        return settings.roundStates().contains(gameState.state());
    }

    @Override
    public boolean nicksShownHere() {
        // rounds count as reported once the game state is known or a marker came in
        boolean reportsRounds = gameState.state() != GameState.UNKNOWN || !roundMarkers.isEmpty();
        // The policy weighs this server's group and whether round information exists. For example,
        // a server whose state is UNKNOWN and that never got a marker reports no rounds.
        return settings.policy().serverAllows(group, reportsRounds);
    }

    /** Whether nicks may be shown in the player's world. */
    private boolean worldAllows(Player player) {
        return settings.worlds().allows(player.getWorld().getName());
    }

    /** Whether nicks may be shown for the player on this server. */
    private boolean shownFor(Player player) {
        return nicksShownHere() && worldAllows(player);
    }

    /** Finds an online player by shown name or by real name. */
    public Optional<Player> findOnline(String name) {
        // Shown names are searched first, so a nick that matches someone's real name finds the
        // wearer of the nick. Real names of sessions are matched after that; both ignore case.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return Optional.of(player);
            }
        }
        for (Session session : sessions.values()) {
            if (session.realName.equalsIgnoreCase(name)) {
                // getPlayer can return null here, which yields empty.
                return Optional.ofNullable(plugin.getServer().getPlayer(session.uuid));
            }
        }
        return Optional.empty();
    }

    // -- the change path -----------------------------------------------------------

    private CompletableFuture<NickResult> change(UUID player, String requested, boolean keepKind) {
        if (!running) {
            return CompletableFuture.completedFuture(NickResult.of(NickResult.Status.DISABLED));
        }
        Session session = sessions.get(player);
        if (session == null) {
            return CompletableFuture.completedFuture(NickResult.of(NickResult.Status.NOT_ONLINE));
        }
        if (!session.busy.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(NickResult.of(NickResult.Status.BUSY));
        }
        // previous is read on the main thread before the executor starts, so prepare works from a
        // fixed snapshot.
        NickIdentity previous = session.identity;
        long now = System.currentTimeMillis();
        CompletableFuture<NickResult> result = new CompletableFuture<>();
        // Names, claims and skins are settled off the main thread before the player is renamed.
        CompletableFuture.supplyAsync(
                () -> prepare(player, requested, previous, now, keepKind), executor)
                .whenComplete((prepared, error) -> onMain(() -> {
                    session.busy.set(false);
                    if (error != null) {
                        plugin.getLogger().log(Level.WARNING,
                                "Could not change the nick of " + session.realName, error);
                        result.complete(NickResult.of(NickResult.Status.FAILED));
                        return;
                    }
                    // A prepared failure such as NO_FREE_NAME or NAME_TAKEN is passed on
                    // unchanged; the profile was not written in that case.
                    if (prepared.failure() != null) {
                        result.complete(prepared.failure());
                        return;
                    }
                    result.complete(adopt(player, session, prepared));
                }));
        return result;
    }

    /**
     * Off the main thread: claims the new name, releases the previous one and stores the nick in
     * the profile.
     */
    private Prepared prepare(UUID player, String requested, NickIdentity previous, long now, boolean keepKind) {
        NickIdentity identity;
        if (requested == null) {
            // keepKind is set when another player's login frees a name, so the forced rename keeps
            // the nick's kind; otherwise a generated nick is MANUAL.
            NickIdentity.Kind kind = keepKind && previous != null
                    ? previous.kind() : NickIdentity.Kind.MANUAL;
            // the current name is excluded so a new one is picked
            Optional<NickIdentity> generated = generate(player, now,
                    previous == null ? null : previous.name(), kind);
            if (generated.isEmpty()) {
                return Prepared.failed(NickResult.of(NickResult.Status.NO_FREE_NAME));
            }
            identity = generated.get();
        } else {
            // A requested name must be free both here and in the store. The claim below can still
            // fail after this check, and that is reported as NAME_TAKEN too.
            if (!nameFree(requested, player, now)) {
                return Prepared.failed(NickResult.of(NickResult.Status.NAME_TAKEN, requested));
            }
            // the same name keeps its skin
            String skin = previous != null && previous.sameName(requested)
                    ? previous.skin() : skins.chooseSkin(ThreadLocalRandom.current());
            // Requested names are always MANUAL, even when replacing an auto or round nick.
            identity = new NickIdentity(requested, skin, NickIdentity.Kind.MANUAL);
            if (!store.claim(player, identity, config.serverId(), now, claimExpiry())) {
                return Prepared.failed(NickResult.of(NickResult.Status.NAME_TAKEN, requested));
            }
        }
        // The old claim is released only after the new one holds, and only when the name differs,
        // so re-requesting the same name keeps its claim.
        if (previous != null && !previous.sameName(identity.name())) {
            store.releaseClaim(player, previous.name());
        }
        // join blocks this executor thread until the profile holds nick.name and nick.skin of the
        // new identity.
        profiles.modify(player, profile -> mirror(profile.getSettings(), identity)).join();
        // The skin is loaded here, off the main thread, so adopt can show the nick without
        // blocking.
        return new Prepared(null, identity, skinFor(identity));
    }

    /** On the main thread; the profile change only happens if no other change got in between. */
    private NickResult adopt(UUID uuid, Session session, Prepared prepared) {
        NickIdentity identity = prepared.identity();
        Player player = plugin.getServer().getPlayer(uuid);
        // A player who left or rejoined keeps the stored nick but gets no live change, and the
        // result says STORED.
        if (player == null || sessions.get(uuid) != session) {
            return NickResult.of(NickResult.Status.STORED, identity.name());
        }
        // A successful change ends both an opt-out and a denial.
        session.identity = identity;
        session.optedOut = false;
        session.denied = false;
        // where nicks are not shown right now, the nick is only stored
        if (!settings.policy().shows(shownFor(player), inRound(uuid))) {
            // When the policy forbids showing here, a nick still shown is revealed, so the player
            // does not keep wearing a name they replaced.
            if (session.shown != null && canRefresh(player)) {
                reveal(player, session);
            }
            return NickResult.of(NickResult.Status.STORED, identity.name());
        }
        if (!canRefresh(player)) {
            // The identity is set in the session without a visible change yet; the watcher's
            // reconcile passes show it once the player can be refreshed.
            return NickResult.of(NickResult.Status.APPLIED, identity.name());
        }
        return show(player, session, identity, prepared.skin())
                ? NickResult.of(NickResult.Status.APPLIED, identity.name())
                : NickResult.of(NickResult.Status.FAILED);
    }

    // -- the watcher -----------------------------------------------------------------

    private void watch() {
        // drops pre-login states whose join never came
        if (!logins.isEmpty()) {
            long now = System.currentTimeMillis();
            logins.values().removeIf(state -> now - state.created() > LOGIN_TTL_MILLIS);
        }
        if (sessions.isEmpty()) {
            return;
        }
        // one server-wide decision for the whole pass
        boolean allows = nicksShownHere();
        // nicksShownHere is evaluated once per pass and combined with each player's world; players
        // without a session are skipped.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            Session session = sessions.get(player.getUniqueId());
            if (session != null) {
                reconcile(player, session, allows && worldAllows(player));
            }
        }
    }

    /** Round marks take effect right away instead of at the next pass. */
    private void reconcileSoon(UUID uuid) {
        // Marks can come from any thread, but reconcile may swap profiles, so it always runs on
        // the main thread.
        if (plugin.getServer().isPrimaryThread()) {
            reconcileNow(uuid);
        } else {
            onMain(() -> reconcileNow(uuid));
        }
    }

    private void reconcileNow(UUID uuid) {
        Player player = plugin.getServer().getPlayer(uuid);
        Session session = sessions.get(uuid);
        if (player != null && session != null) {
            // Unlike a watcher pass, this evaluates the server decision for each call through
            // shownFor.
            reconcile(player, session, shownFor(player));
        }
    }

    private void reconcile(Player player, Session session, boolean allows) {
        // A running change owns the session, so it is skipped. A broken session is skipped until a
        // change or forced rename manages a show or reveal again.
        if (session.busy.get() || session.broken) {
            return;
        }
        boolean inRound = inRound(session.uuid);
        // started is true only on the pass where the player goes from out of a round to in one,
        // for example markInRound(true) after false.
        boolean started = inRound && !session.inRound;
        session.inRound = inRound;
        // roundShown remembers the nick worn during the round, so endNick can tell a round nick
        // from one shown later.
        if (inRound && session.shown != null) {
            session.roundShown = session.shown;
        }
        // a denied player wears no nick
        if (session.denied) {
            if (session.shown != null && canRefresh(player)) {
                reveal(player, session);
            }
            return;
        }
        NickIdentity identity = session.identity;
        NickPolicy.Moment moment = started ? NickPolicy.Moment.ROUND_START : NickPolicy.Moment.CHECK;
        // an auto nick is only rolled at the start of a round and never after an opt-out
        boolean autoWanted = started && identity == null && !session.optedOut && autoNick(session.uuid)
                && player.hasPermission(PERMISSION_AUTO);
        // The policy maps moment, place, round, stored nick and auto wish to an action; any action
        // other than the three below leaves the player as they are.
        switch (settings.policy().decide(moment, allows, inRound, identity != null, autoWanted)) {
            case NICK -> {
                // The nick is shown only when it differs from what is shown, the player can be
                // refreshed, and no other session or pending login uses the name; otherwise a
                // later pass tries again.
                if (!identity.equals(session.shown) && canRefresh(player)
                        && !usedByOtherSession(identity.name(), session.uuid)) {
                    showWhenReady(player, session, identity, started);
                }
            }
            case GENERATE -> generateAndShow(player, session);
            case REAL -> endNick(player, session, identity, inRound);
            default -> {
            }
        }
    }

    private void endNick(Player player, Session session, NickIdentity identity, boolean inRound) {
        // roundOver holds when nicks are limited to rounds and the player is outside one.
        boolean roundOver = settings.policy().when() == NickPolicy.When.IN_ROUND && !inRound;
        if (session.shown != null && canRefresh(player)) {
            reveal(player, session);
            // tell the player when the nick ends with the round
            if (roundOver) {
                send(player, "nick.revealed", Placeholder.unparsed("name", session.realName));
            }
        }
        // a round nick ends with its round: release it so the name is free again
        if (roundOver && session.shown == null && identity != null
                && identity.roundScoped() && identity.equals(session.roundShown)) {
            // Reached only when the reveal succeeded (shown is null), the nick is round-scoped and
            // it is the one worn during the round. Clearing roundShown keeps later passes from
            // repeating this.
            session.roundShown = null;
            forgetAutoNick(session, identity);
        }
    }

    private void forgetAutoNick(Session session, NickIdentity identity) {
        // Runs only when no other task holds the session.
        if (!session.busy.compareAndSet(false, true)) {
            return;
        }
        UUID uuid = session.uuid;
        CompletableFuture.runAsync(() -> {
            store.release(uuid, identity.name());
            profiles.modify(uuid, profile -> mirror(profile.getSettings(), null)).join();
        }, executor).whenComplete((unused, error) -> onMain(() -> {
            session.busy.set(false);
            if (error != null) {
                plugin.getLogger().log(Level.WARNING, "Could not release the auto nick of " + session.realName, error);
                return;
            }
            // The session's identity is cleared only when it is still this nick, so a change that
            // landed meanwhile is kept.
            if (identity.equals(session.identity)) {
                session.identity = null;
            }
        }));
    }

    // -- shown <-> revealed ------------------------------------------------------------

    /** Shows the nick, loading an uncached pool skin off the main thread first. */
    private void showWhenReady(Player player, Session session, NickIdentity identity, boolean announce) {
        // Non-pool skins, and pool skins already cached, are shown at once on the main thread;
        // only an uncached pool skin goes through the executor.
        if (!identity.poolSkin() || skins.cached(identity.skin()).isPresent()) {
            showAndAnnounce(player, session, identity, skinFor(identity), announce);
            return;
        }
        // The load takes the busy flag, so reconcile skips this session until the skin is ready.
        if (!session.busy.compareAndSet(false, true)) {
            return;
        }
        CompletableFuture.supplyAsync(() -> skinFor(identity), executor)
                .whenComplete((skin, error) -> onMain(() -> {
                    session.busy.set(false);
                    // While the skin loaded, the player may have left, become denied, changed nick
                    // or become unrefreshable. In any of those cases nothing is shown and the next
                    // pass decides again.
                    if (!player.isOnline() || session.denied || !identity.equals(session.identity)
                            || !canRefresh(player)) {
                        return;
                    }
                    showAndAnnounce(player, session, identity,
                            skin == null ? Optional.empty() : skin, announce);
                }));
    }

    private void showAndAnnounce(Player player, Session session, NickIdentity identity,
                                 Optional<NickStore.StoredSkin> skin, boolean announce) {
        // The message goes out only when the rename actually happened and the caller asked for it,
        // as at a round start or for a new auto nick.
        if (show(player, session, identity, skin) && announce) {
            send(player, "nick.applied", Placeholder.unparsed("nick", identity.name()));
        }
    }

    /** Generates an auto nick off the main thread and shows it. */
    private void generateAndShow(Player player, Session session) {
        if (!session.busy.compareAndSet(false, true)) {
            return;
        }
        UUID uuid = session.uuid;
        long now = System.currentTimeMillis();
        // Generation claims the name and writes the profile on the executor, so the nick exists in
        // the store even if the player is gone when the result comes back.
        CompletableFuture.supplyAsync(() -> {
            Optional<NickIdentity> generated = generate(uuid, now, null, autoKind());
            generated.ifPresent(identity -> profiles.modify(uuid,
                    profile -> mirror(profile.getSettings(), identity)).join());
            return generated.map(identity -> new Prepared(null, identity, skinFor(identity)));
        }, executor).whenComplete((prepared, error) -> onMain(() -> {
            session.busy.set(false);
            if (error != null) {
                plugin.getLogger().log(Level.WARNING, "Could not create an auto nick for " + session.realName, error);
                return;
            }
            // No free name, a quit or a rejoin ends the work here.
            if (prepared.isEmpty() || !player.isOnline() || sessions.get(uuid) != session) {
                return;
            }
            // The identity is kept in the session even when it cannot be shown now; a denied
            // player keeps it stored but unshown.
            session.identity = prepared.get().identity();
            if (!session.denied && canRefresh(player)) {
                showAndAnnounce(player, session, session.identity, prepared.get().skin(), true);
            }
        }));
    }

    /**
     * Renames the online player who wears the name as a nick, waiting a bounded time. Runs off the
     * main thread during pre-login.
     */
    private boolean freeNameBeforeLogin(UUID owner, String takenName) {
        // Called on the pre-login thread. The work is handed to the main thread, and this thread
        // blocks on the future for at most RENICK_TIMEOUT_SECONDS, 5 seconds.
        CompletableFuture<Boolean> freed = new CompletableFuture<>();
        onMain(() -> {
            Player player = plugin.getServer().getPlayer(owner);
            // If the holder left or no longer shows the name, it is already free.
            if (player == null || !player.getName().equalsIgnoreCase(takenName)) {
                freed.complete(true);
                return;
            }
            // change generates a new nick of the same kind and completes on the main thread.
            // Whatever its outcome, forceRename then makes sure the taken name is no longer shown.
            change(owner, null, true).whenComplete((result, error) -> {
                boolean clear = forceRename(owner, takenName);
                // tell the renamed player about the new nick
                if (clear && result != null && result.success() && player.isOnline()
                        && player.getName().equals(result.name())) {
                    send(player, "nick.renamed", Placeholder.unparsed("old", takenName),
                            Placeholder.unparsed("nick", result.name()));
                }
                freed.complete(clear);
            });
        });
        try {
            // Interruption restores the interrupt flag; a timeout or failure is logged. Both count
            // as not freed, which refuses the login.
            return freed.get(RENICK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException e) {
            plugin.getLogger().log(Level.WARNING, "Could not free the name " + takenName + " in time", e);
            return false;
        }
    }

    /**
     * Makes sure the player no longer shows the taken name, by showing their nick or their real
     * name. Returns whether the name is free.
     */
    private boolean forceRename(UUID owner, String takenName) {
        Player player = plugin.getServer().getPlayer(owner);
        if (player == null || !player.getName().equalsIgnoreCase(takenName)) {
            return true; // the player does not show the name (any more)
        }
        Session session = sessions.get(owner);
        // A running change would race with this rename, so the name counts as still taken.
        if (session == null || session.busy.get()) {
            return false;
        }
        // vehicles and beds would block the rename
        if (player.isInsideVehicle()) {
            // Dismounting and waking up remove two of the conditions canRefresh checks; a dead
            // player still fails it.
            player.leaveVehicle();
        }
        if (player.isSleeping()) {
            player.wakeup(false);
        }
        if (!canRefresh(player)) {
            return false;
        }
        NickIdentity identity = session.identity;
        boolean showNick = identity != null && !identity.sameName(takenName)
                && !session.denied && settings.policy().shows(shownFor(player), inRound(owner));
        // The nick is shown only if it is a different name, the player is not denied and the
        // policy shows nicks here. Otherwise any shown nick is revealed, so a holder with no other
        // usable nick returns to the real name.
        if (showNick) {
            // This runs on the main thread while the login waits, so only a cached pool skin is
            // used; an uncached one goes without textures.
            show(player, session, identity,
                    identity.poolSkin() ? skins.cached(identity.skin()) : Optional.empty());
        } else if (session.shown != null) {
            reveal(player, session);
        }
        // Success is judged by the resulting name, so a failed swap counts as the name still being
        // taken.
        return !player.getName().equalsIgnoreCase(takenName);
    }

    /** Reveals a denied player whose login was already disguised. */
    private void revealDenied(Player player, Session session) {
        if (player.isOnline() && sessions.get(player.getUniqueId()) == session
                && session.denied && session.shown != null && canRefresh(player)) {
            reveal(player, session);
        }
    }

    /**
     * Renames the player to the nick. When the profile cannot be changed, the previous state is
     * restored and the session marked as broken.
     *
     * @return whether the player actually appears under the new name now
     */
    private boolean show(Player player, Session session, NickIdentity identity, Optional<NickStore.StoredSkin> skin) {
        UUID uuid = player.getUniqueId();
        String previous = player.getName();
        // The registry entry and the session's shown nick are saved, so a failed swap can put both
        // back.
        Optional<NickRegistry.Shown> before = registry.shown(uuid);
        NickIdentity shownBefore = session.shown;
        com.destroystokyo.paper.profile.PlayerProfile profile = profileOf(uuid, identity.name(),
                disguisedProperties(identity, skin, session.realProperties));
        // Registry and session are updated before the swap, so everything the swap calls runs with
        // the new state already in place.
        registry.put(uuid, new NickRegistry.Shown(identity.name(), session.realName, identity.skin()));
        session.shown = identity;
        // A failed profile change restores the registry and the session and marks the session
        // broken, which stops reconcile from retrying it.
        if (!swap(player, profile, previous)) {
            before.ifPresentOrElse(shown -> registry.put(uuid, shown), () -> registry.remove(uuid));
            session.shown = shownBefore;
            session.broken = true;
            return false;
        }
        // Success clears broken, so a forced rename or change can bring a broken session back.
        session.broken = false;
        if (inRound(uuid)) {
            session.roundShown = identity;
        }
        // The permission disguise is added on every successful show and returns without effect
        // when the feature is off.
        disguisePermissions(uuid);
        // The event carries the previous visible name, which may be an older nick, and true for a
        // nicked state.
        events.publish(new NickChangedEvent(uuid, session.realName, previous, identity.name(), true));
        return true;
    }

    private void reveal(Player player, Session session) {
        UUID uuid = player.getUniqueId();
        String previous = player.getName();
        // The real name and the properties captured at login bring back the original textures.
        com.destroystokyo.paper.profile.PlayerProfile profile = profileOf(uuid, session.realName,
                session.realProperties);
        Optional<NickRegistry.Shown> before = registry.shown(uuid);
        NickIdentity shownBefore = session.shown;
        registry.remove(uuid);
        session.shown = null;
        if (!swap(player, profile, previous)) {
            before.ifPresent(shown -> registry.put(uuid, shown));
            session.shown = shownBefore;
            session.broken = true;
            return;
        }
        session.broken = false;
        // The permission disguise is removed only after a successful swap; a failed one keeps it
        // together with the nick.
        permissions.undisguise(uuid);
        events.publish(new NickChangedEvent(uuid, session.realName, previous, session.realName, false));
    }

    /**
     * The one sequence behind every visible change of name: profile first, name index second,
     * views last.
     *
     * @return whether the profile could be changed; failures after it are only logged
     */
    private boolean swap(Player player, com.destroystokyo.paper.profile.PlayerProfile profile,
                         String previousName) {
        boolean plainDisplayName;
        try {
            // open container views are closed before the rename
            InventoryType open = player.getOpenInventory().getType();
            // CRAFTING and CREATIVE are the player's own inventory views and stay open; any other
            // open view is closed.
            if (open != InventoryType.CRAFTING && open != InventoryType.CREATIVE) {
                player.closeInventory();
            }
            // a display name equal to the old name follows the rename
            plainDisplayName = PlainTextComponentSerializer.plainText().serialize(player.displayName())
                    .equals(previousName);
            // The display name was compared before the profile change. A display name "Steve" with
            // old name "Steve" becomes the new name afterwards, while any other display name is
            // kept.
            player.setPlayerProfile(profile);
        } catch (RuntimeException e) {
            // Only failures up to and including setPlayerProfile return false; everything after
            // that point counts as done.
            plugin.getLogger().log(Level.WARNING, "Could not change the profile of " + previousName, e);
            return false;
        }
        try {
            if (nameIndex != null) {
                // Name index, display name, vanish hiding and tab list are refreshed in that
                // order, each after the profile already carries the new name.
                nameIndex.rename(player, previousName, player.getName());
            }
            if (plainDisplayName) {
                player.displayName(Component.text(player.getName()));
            }
            rehide(player);
            if (modules.enabled("tablist")) {
                tablist.handleRename(player, previousName);
            }
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Could not refresh the views after renaming " + previousName, e);
        }
        return true;
    }

    /**
     * Hides a vanished player again from everyone who may not see them, and hides the vanished from
     * the player.
     */
    private void rehide(Player player) {
        // Viewers allowed to see a vanished player are left alone, and the player is never hidden
        // from itself.
        if (vanish.vanished(player)) {
            for (Player viewer : plugin.getServer().getOnlinePlayers()) {
                if (!viewer.equals(player) && !vanish.canSee(viewer, player)) {
                    viewer.hidePlayer(plugin, player);
                }
            }
        }
        // Runs for every renamed player, vanished or not.
        vanish.hideVanishedFrom(player);
    }

    /** Puts the login name back on quit when no name index can undo the nick; best effort. */
    private void restoreLoginName(Player player, String loginName) {
        // Acts only when the login name still resolves exactly to this player.
        if (!player.equals(plugin.getServer().getPlayerExact(loginName))) {
            return;
        }
        try {
            // The player is hidden from all others before the profile goes back. The current
            // properties are kept, and failures are logged at FINE only.
            for (Player viewer : plugin.getServer().getOnlinePlayers()) {
                if (!viewer.equals(player)) {
                    viewer.hidePlayer(plugin, player);
                }
            }
            player.setPlayerProfile(profileOf(player.getUniqueId(), loginName,
                    List.copyOf(player.getPlayerProfile().getProperties())));
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.FINE, "Could not restore the login name of " + loginName, e);
        }
    }

    private void disguisePermissions(UUID uuid) {
        NickSettings.FakeRank rank = settings.fakeRank();
        // Does nothing unless the fake rank config asks for a permission disguise and the
        // permission integration is present.
        if (!rank.luckPermsDisguise() || !permissions.luckPerms()) {
            return;
        }
        try {
            // The look is read on each call, so a changed fake rank format applies to the next
            // show.
            FakeRankResolver.Look look = fakeRank.look();
            permissions.disguise(uuid, look.disguisePrefix(), rank.luckPermsPriority(), look.disguiseColor());
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Could not add the LuckPerms disguise", e);
        }
    }

    // -- names, claims, profiles ---------------------------------------------

    /** Claims the first free candidate name; the number of attempts is capped. */
    private Optional<NickIdentity> generate(UUID uuid, long now, String exclude, NickIdentity.Kind kind) {
        // One random skin is chosen for the whole attempt, so every candidate would get the same
        // skin.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        String skin = skins.chooseSkin(random);
        // names.candidates is asked for GENERATED_ATTEMPTS, 40, candidates. One equal to exclude,
        // ignoring case, is skipped so a renick picks a different name.
        for (String candidate : names.candidates(random, GENERATED_ATTEMPTS)) {
            if (!candidate.equalsIgnoreCase(exclude) && nameFree(candidate, uuid, now)) {
                NickIdentity identity = new NickIdentity(candidate, skin, kind);
                // The claim can still fail after the checks; the loop then moves on to the next
                // candidate.
                if (store.claim(uuid, identity, config.serverId(), now, claimExpiry())) {
                    return Optional.of(identity);
                }
            }
        }
        return Optional.empty();
    }

    private boolean nameFree(String name, UUID uuid, long now) {
        // Free means allowed by the name rules, not used by another session or pending login here,
        // and without any lasting conflict in the store or profiles.
        return names.allowed(name) && !usedByOtherSession(name, uuid)
                && conflict(name, uuid, now) == Conflict.FREE;
    }

    /**
     * A name used by another session here is only taken for now; a disallowed name, a known player
     * name or another player's claim takes it lastingly.
     */
    private Conflict conflict(String name, UUID uuid, long now) {
        // The profile lookup is joined and blocks its thread; conflict is only reached from
        // pre-login or the executor. A name that belongs to any known player profile counts as
        // LASTING.
        if (names.allowed(name) && !profiles.lookup(name).join().isPresent()
                && !store.claimedByOther(name, uuid, now, claimExpiry())) {
            return usedByOtherSession(name, uuid) ? Conflict.TRANSIENT : Conflict.FREE;
        }
        return Conflict.LASTING;
    }

    /**
     * FREE means usable now; TRANSIENT means only another session or pending login here uses it;
     * LASTING means blocked by the rules, an existing player name or another player's claim.
     */
    private enum Conflict { FREE, TRANSIENT, LASTING }

    private boolean usedByOtherSession(String name, UUID uuid) {
        for (Session session : sessions.values()) {
            // Session.uses covers the real, login, stored and shown names of each other session.
            if (!session.uuid.equals(uuid) && session.uses(name)) {
                return true;
            }
        }
        // pending logins count too
        for (Map.Entry<UUID, LoginState> entry : logins.entrySet()) {
            LoginState state = entry.getValue();
            // A pending login blocks its real name and its stored nick, whether or not that nick
            // will be shown; the player's own entry is skipped.
            if (!entry.getKey().equals(uuid) && (state.realName().equalsIgnoreCase(name)
                    || state.identity() != null && state.identity().sameName(name))) {
                return true;
            }
        }
        return false;
    }

    private void touchQuietly(UUID uuid, NickIdentity identity, long now) {
        try {
            store.touch(uuid, identity, config.serverId(), now);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Could not refresh the nick claim " + identity.name(), e);
        }
    }

    /** A skin that cannot be loaded leaves the nick without borrowed textures. */
    private Optional<NickStore.StoredSkin> skinFor(NickIdentity identity) {
        // Own-skin and other non-pool identities borrow no textures. A pool skin is loaded, which
        // may block, so main-thread callers check the cache first.
        if (!identity.poolSkin()) {
            return Optional.empty();
        }
        try {
            return skins.load(identity.skin());
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Could not load the nick skin " + identity.skin(), e);
            return Optional.empty();
        }
    }

    private com.destroystokyo.paper.profile.PlayerProfile profileOf(UUID uuid, String name,
                                                                    List<ProfileProperty> properties) {
        // Builds a fresh profile with this uuid and name, carrying exactly the given properties;
        // pre-login, show, reveal and restoreLoginName all go through it.
        com.destroystokyo.paper.profile.PlayerProfile profile = plugin.getServer().createProfileExact(uuid, name);
        profile.setProperties(properties);
        return profile;
    }

    /**
     * Own-skin nicks keep the real properties. Other nicks swap the textures for the stored skin, or
     * go without textures when there is none.
     */
    static List<ProfileProperty> disguisedProperties(NickIdentity identity, Optional<NickStore.StoredSkin> skin,
                                                     List<ProfileProperty> realProperties) {
        // Real properties are copied except textures, unless the nick keeps its own skin. For
        // example, real [textures, other] with a pool skin becomes [other, textures of the pool
        // skin].
        List<ProfileProperty> properties = new ArrayList<>();
        for (ProfileProperty property : realProperties) {
            if (identity.ownSkin() || !"textures".equals(property.getName())) {
                properties.add(property);
            }
        }
        if (!identity.ownSkin()) {
            skin.ifPresent(stored -> properties.add(
                    new ProfileProperty("textures", stored.value(), stored.signature())));
        }
        return List.copyOf(properties);
    }

    // -- settings mirroring ----------------------------------------------------------

    /**
     * Writes the nick and its skin into the profile settings, or removes both.
     *
     * @return whether anything changed
     */
    private static boolean mirror(Map<String, String> profileSettings, NickIdentity identity) {
        if (identity == null) {
            boolean changed = profileSettings.remove("nick.name") != null;
            // The second remove runs before changed is consulted, so both keys go even when the
            // first one existed.
            return profileSettings.remove("nick.skin") != null || changed;
        }
        // put returns the old value: old "Foo" and new "Foo" is no change, while a missing key
        // returns null and counts as changed.
        boolean changed = !identity.name().equals(profileSettings.put("nick.name", identity.name()));
        // The skin put comes first in the expression, so it always runs.
        return !identity.skin().equals(profileSettings.put("nick.skin", identity.skin())) || changed;
    }

    private static Optional<NickIdentity> fromSettings(Map<String, String> profileSettings) {
        String name = profileSettings.get("nick.name");
        // A stored name that fails the format check is ignored; the skin is passed as stored,
        // possibly null.
        if (name != null && NickNames.validFormat(name)) {
            return Optional.of(new NickIdentity(name, profileSettings.get("nick.skin")));
        }
        return Optional.empty();
    }

    private Optional<Map<String, String>> settingsOf(UUID uuid) {
        return profiles.getCached(uuid).map(PlayerProfile::getSettings);
    }

    private NickIdentity.Kind autoKind() {
        // ROUND when the policy limits nicks to rounds, AUTO otherwise.
        return settings.policy().when() == NickPolicy.When.IN_ROUND
                ? NickIdentity.Kind.ROUND : NickIdentity.Kind.AUTO;
    }

    private long claimExpiry() {
        return settings.names().claimExpiryMillis();
    }

    /** Dead, sleeping or riding players are not renamed. */
    private boolean canRefresh(Player player) {
        // Checked before every show or reveal; a player who fails it keeps their current name
        // until a later pass or request.
        return player.isOnline() && !player.isDead() && !player.isSleeping() && !player.isInsideVehicle();
    }

    // -- the action-bar reminder ------------------------------------------------------

    /** Reminds nicked players outside rounds of their nick in the action bar. */
    private void remind() {
        long now = System.currentTimeMillis();
        Map<UUID, NickRegistry.Shown> shown = registry.all();
        // Reminders of players who no longer show a nick are dropped, so a later nick starts a
        // fresh period.
        reminders.keySet().removeIf(uuid -> !shown.containsKey(uuid));
        for (Map.Entry<UUID, NickRegistry.Shown> entry : shown.entrySet()) {
            Player player = plugin.getServer().getPlayer(entry.getKey());
            // Players in a round or vanished get no reminder but keep their existing entry.
            if (player == null || inRound(entry.getKey()) || vanish.vanished(player)) {
                continue;
            }
            String nick = entry.getValue().nick();
            Reminder reminder = reminders.get(entry.getKey());
            // A new or changed nick starts a period of actionBarSeconds, and the bar is resent
            // each second until 2 seconds before its end. With 10 seconds it is sent at 0 to 7 s
            // and not from 8 s on; with 0 the end check is skipped and it repeats every second.
            if (reminder == null || !reminder.nick().equals(nick)) {
                reminder = new Reminder(nick, now + settings.actionBarSeconds() * 1000L);
                reminders.put(entry.getKey(), reminder);
            } else if (settings.actionBarSeconds() > 0 && now >= reminder.until() - ACTION_BAR_VISIBLE_MILLIS) {
                continue;
            }
            player.sendActionBar(locale.render("nick.actionbar", PlayerLocales.of(player, profiles),
                    Placeholder.unparsed("nick", nick)));
        }
    }

    private record Reminder(String nick, long until) {}

    // -- plumbing ----------------------------------------------------------------------

    private void send(Player player, String key, TagResolver... resolvers) {
        player.sendMessage(locale.render(key, PlayerLocales.of(player, profiles), resolvers));
    }

    private void onMain(Runnable task) {
        // Tasks are scheduled only while the plugin is enabled; on a disabled plugin the task is
        // dropped.
        if (plugin.isEnabled()) {
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
    }

    /** Everything about one player present on this server. */
    private static final class Session {
        private final UUID uuid;
        /** The real name of the player. */
        private final String realName;
        /**
         * The name the player joined with, which differs from realName when the login was
         * disguised.
         */
        private final String loginName;
        private final List<ProfileProperty> realProperties;
        /**
         * Held by one async change, generation, skin load or release at a time; reconcile and
         * forceRename skip the session while it is set.
         */
        private final AtomicBoolean busy = new AtomicBoolean();

        /**
         * identity is the stored nick and shown the one visible now; they differ while a nick is
         * stored but not shown.
         */
        private volatile NickIdentity identity;
        private volatile NickIdentity shown;
        /**
         * The nick last shown while in a round, cleared when endNick releases it.
         */
        private volatile NickIdentity roundShown;
        private volatile boolean optedOut;
        /**
         * The round state seen at the last reconcile, compared with the current one to detect a
         * round start.
         */
        private volatile boolean inRound;
        /**
         * Set when a profile swap failed and cleared by the next successful show or reveal.
         */
        private volatile boolean broken;
        /** The player holds no nick permission: whatever is still shown must go away. */
        private volatile boolean denied;

        private Session(UUID uuid, String realName, String loginName, List<ProfileProperty> realProperties) {
            this.uuid = uuid;
            this.realName = realName;
            this.loginName = loginName;
            // Copied, so later changes to the caller's list cannot alter the properties restored
            // on reveal.
            this.realProperties = List.copyOf(realProperties);
        }

        private boolean uses(String name) {
            // Each field is read once into a local, so the check works on one value of each while
            // other threads may change them.
            NickIdentity currentIdentity = identity;
            NickIdentity currentShown = shown;
            return realName.equalsIgnoreCase(name) || loginName.equalsIgnoreCase(name)
                    || currentIdentity != null && currentIdentity.sameName(name)
                    || currentShown != null && currentShown.sameName(name);
        }
    }

    /** The memory of a login, from pre-login until its own join. */
    private record LoginState(String realName, List<ProfileProperty> realProperties,
                              NickIdentity identity, NickIdentity shown, long created) {}

    /**
     * Either a failure with no identity, or an identity with its loaded skin; change checks the
     * failure first.
     */
    private record Prepared(NickResult failure, NickIdentity identity, Optional<NickStore.StoredSkin> skin) {
        private static Prepared failed(NickResult failure) {
            return new Prepared(failure, null, Optional.empty());
        }
    }
}
