/*
 * Loads cosmetics.yml into a shared catalog and serves the cosmetics API on Paper. It wires an
 * action layer for buying, unlocking, equipping and hiding, and three renderers: a periodic ticker
 * for worn trails and auras, one-shot effects, and projectile trails, plus the hat items. Every
 * state change that comes back from the action layer is cached for players online here and
 * re-dresses them on the primary thread. Every drawing path first resolves the shown cosmetic
 * through the active slot, the equipped choice and ownership. It then filters viewers by range,
 * visibility, their hiding choice and the registered view filters. start must run before the
 * action and slot methods; stop undoes its registrations.
 */
package net.torvaren.core.cosmetics;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.torvaren.api.cosmetics.Cosmetic;
import net.torvaren.api.cosmetics.CosmeticEffectEvent;
import net.torvaren.api.cosmetics.CosmeticEffectKind;
import net.torvaren.api.cosmetics.CosmeticFrame;
import net.torvaren.api.cosmetics.CosmeticHat;
import net.torvaren.api.cosmetics.CosmeticParticles;
import net.torvaren.api.cosmetics.CosmeticPoint;
import net.torvaren.api.cosmetics.CosmeticRarity;
import net.torvaren.api.cosmetics.CosmeticRenderer;
import net.torvaren.api.cosmetics.CosmeticResult;
import net.torvaren.api.cosmetics.CosmeticService;
import net.torvaren.api.cosmetics.CosmeticSlot;
import net.torvaren.api.cosmetics.CosmeticSource;
import net.torvaren.api.cosmetics.CosmeticSpot;
import net.torvaren.api.cosmetics.CosmeticViewFilter;
import net.torvaren.api.cosmetics.PlayerCosmetics;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.economy.EconomyService;
import net.torvaren.api.event.Subscription;
import net.torvaren.api.profile.PlayerProfile;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.reward.RewardHandlers;
import net.torvaren.api.server.NetworkServer;
import net.torvaren.api.server.ServerDirectory;
import net.torvaren.api.vanish.VanishApi;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.gui.ItemBuilder;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.cosmetics.ActiveSlots;
import net.torvaren.shared.cosmetics.CosmeticActions;
import net.torvaren.shared.cosmetics.CosmeticCatalog;
import net.torvaren.shared.cosmetics.CosmeticCategory;
import net.torvaren.shared.cosmetics.CosmeticLedger;
import net.torvaren.shared.cosmetics.CosmeticShapes;
import net.torvaren.shared.cosmetics.HatSafety;
import net.torvaren.shared.cosmetics.HatTextures;
import net.torvaren.shared.cosmetics.ProjectileTrails;
import net.torvaren.shared.cosmetics.ViewRules;
import net.torvaren.shared.platform.CoreServices;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * The {@link CosmeticService} backed by the {@link ParticleTicker}.
 *
 * <p>{@link #activeSlots} and {@link #actions} throw while the service is
 * not started, so a plugin that calls the API too early gets an
 * {@link IllegalStateException} instead of a NullPointerException.
 */
@Singleton
public final class PaperCosmetics implements CosmeticService, Listener {

    /**
     * The plugin the default group is inferred from when the network does
     * not know this server: with it the group is "lobby", else "default".
     */
    public static final String LOBBY_PLUGIN = "TorvarenLobby";

    /** How many blocks in front of the viewer a preview is drawn. */
    private static final double PREVIEW_DISTANCE = 2.6;

    /** Ticks of pause added after a previewed effect. */
    private static final int PREVIEW_PAUSE = 20;

    /** Ticks one preview flight of a projectile trail takes. */
    private static final int PREVIEW_FLIGHT = 30;

    private final TorvarenCorePlugin plugin;
    private final CoreServices services;
    private final ExecutorService executor;
    private final EconomyService economy;
    private final ProfileService profiles;
    private final ServerDirectory directory;
    private final CoreConfig config;
    private final CosmeticTexts texts;
    /**
     * Final and shared with the GUI and the API. start and reload refill it through load instead
     * of replacing it, so every holder of this reference sees the current content.
     */
    private final CosmeticCatalog catalog = new CosmeticCatalog();
    private final CosmeticShapes shapes = new CosmeticShapes();
    private final ParticleSpawner spawner = new ParticleSpawner();
    /**
     * A copy-on-write list, so filtersAllow can iterate on the primary thread while other plugins
     * add or remove filters from any thread without a ConcurrentModificationException.
     */
    private final List<CosmeticViewFilter> filters = new CopyOnWriteArrayList<>();
    /**
     * Holds only players online on this server, because remember skips offline ones. It is emptied
     * on quit and on stop, and owns, equipped and viewers read it without any database access.
     */
    private final Map<UUID, PlayerCosmetics> cache = new ConcurrentHashMap<>();
    /**
     * Keys such as "shape:", "hat:", "failed:" and "filter:" plus a name make each problem log
     * once. reload and registerShape remove keys so the same problem can warn again.
     */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because reload can swap these from any thread while the primary thread reads them
     * in range, previewable and automatic.
     */
    private volatile CosmeticSettings settings;
    private volatile ActiveSlots active;
    /**
     * Doubles as the started flag: start returns early while it is set, stop returns early while
     * it is null, and actions() throws while it is null.
     */
    private volatile CosmeticActions actions;
    /**
     * Runtime overrides from setAutomatic. A slot without an entry falls back to the configured
     * trigger rule, and triggered only lets projectile-trail and kill-effect in as keys.
     */
    private final Map<CosmeticSlot, Boolean> automatic = new ConcurrentHashMap<>();

    /**
     * Built in start and used without locking on the primary thread. stop sets ticker to null, and
     * preview, refresh, reload and refreshAllLater treat that null as "not running".
     */
    private ParticleTicker ticker;
    private HatService hats;
    private PaperEffects effects;
    private ProjectileTrails<Projectile> trails;
    private AutoTriggers triggers;
    private Subscription reward;

    /**
     * Only stores the injected services. Nothing is loaded or registered until start.
     */
    @Inject
    public PaperCosmetics(
            TorvarenCorePlugin plugin,
            CoreServices services,
            ExecutorService executor,
            EconomyService economy,
            ProfileService profiles,
            ServerDirectory directory,
            CoreConfig config,
            CosmeticTexts texts
    ) {
        this.plugin = plugin;
        this.services = services;
        this.executor = executor;
        this.economy = economy;
        this.profiles = profiles;
        this.directory = directory;
        this.config = config;
        this.texts = texts;
    }

    /** Reads the config and wires everything. Called in onEnable. */
    public synchronized void start() {
        // A second start while running is a no-op, because actions is only non-null between start
        // and stop.
        if (actions != null) {
            return;
        }
        // Settings go in first, because the catalog, the active slots and every renderer below
        // take their values from them.
        CosmeticSettings loaded = loadSettings();
        this.settings = loaded;
        catalog.load(loaded.cosmetics(), loaded.categories(), loaded.rarities());
        // The group comes from group(): the network directory first, then the lobby-plugin
        // fallback. The config's per-group defaults decide which categories are active here.
        active = new ActiveSlots(config.serverId(), group(), loaded.activeGroups());
        // The action layer gets onMain to hop back to the primary thread, and a permission check
        // that counts as ownership in addition to the ledger.
        actions = new CosmeticActions(
                catalog,
                new CosmeticLedger(services.documents(), Clock.systemUTC()),
                economy, services.events(), executor,
                this::onMain,
                (uuid, cosmetic) -> {
                    // The permission only counts while the player is
                    // online on this server.
                    Player online = plugin.getServer().getPlayer(uuid);
                    return online != null && permitted(online, cosmetic);
                });

        // Both renderer setups read the same loaded snapshot, so the ticker, the effects and the
        // trails start with consistent limits.
        CosmeticSettings.Performance limits = loaded.performance();
        CosmeticSettings.Triggers rules = loaded.triggers();
        // The ticker only schedules; the drawing itself is delegated back to paintWorn for worn
        // particles and paintPreview for previews, with the configured interval and particle cap.
        ticker = new ParticleTicker(plugin, new ParticleTicker.Painter() {
            @Override
            public int paint(Player wearer, Cosmetic cosmetic, long tick, boolean moving, int budget) {
                return paintWorn(wearer, cosmetic, tick, moving, budget);
            }

            @Override
            public int preview(Player viewer, Cosmetic cosmetic, Location anchor, long tick) {
                return paintPreview(viewer, cosmetic, anchor, tick);
            }
        }, limits.intervalTicks(), limits.maxParticles());

        // points and range are passed as method references, so after reload the effects use the
        // current shapes and view distance without being rebuilt.
        effects = new PaperEffects(
                plugin, spawner,
                this::points, this::range,
                limits.maxParticles(), limits.maxEffects(), limits.maxEffectEntities()
        );
        // The driver tells the tracker whether a projectile is still airborne (inFlight) and draws
        // one step (paintTrail), whose false result means the particle budget ran out.
        trails = new ProjectileTrails<>(
                PaperEffects.clock(plugin),
                new ProjectileTrails.Driver<>() {
                    @Override
                    public boolean flying(Projectile projectile) {
                        return inFlight(projectile);
                    }

                    @Override
                    public boolean paint(Projectile projectile, UUID owner, Cosmetic cosmetic, long age) {
                        return paintTrail(projectile, owner, cosmetic, age);
                    }
                },
                rules.trailInterval(), rules.trailTicks(), rules.trailTracked()
        );
        // AutoTriggers receives this service and calls back into play, playAt and startTrail from
        // its listeners.
        triggers = new AutoTriggers(this);
        // HatService builds items through hatItem and re-dresses through refresh, so hat decisions
        // follow the same shown() rules as particles.
        hats = new HatService(plugin, this::hatItem, this::refresh);

        // Four listeners are registered here; stop unregisters each of them again.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getServer().getPluginManager().registerEvents(hats, plugin);
        plugin.getServer().getPluginManager().registerEvents(effects.entities(), plugin);
        plugin.getServer().getPluginManager().registerEvents(triggers, plugin);

        // The reward handler reaches this service through a supplier and reports unlocks through
        // tellUnlocked. The subscription is kept so stop can remove it.
        reward = new CosmeticReward(() -> this, this::tellUnlocked).register(RewardHandlers.global());
        // Only logs problems; invalid entries stay in the catalog and fall back where they are
        // used.
        validate();

        // Players already online, e.g. after a reload, are dressed right away.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Leftover hat items are removed before the state is loaded. load completes
            // asynchronously, and the player is dressed when remember runs its refresh.
            hats.cleanUp(player);
            load(player.getUniqueId());
        }
    }

    /** Takes everything off and cleans up. Called in onDisable. */
    public synchronized void stop() {
        if (actions == null) {
            return;
        }
        // Listeners go first, so no join or trigger event reaches components that are being torn
        // down.
        HandlerList.unregisterAll(this);
        HandlerList.unregisterAll(hats);
        HandlerList.unregisterAll(triggers);
        // Worn hat items are taken off while the hat service is still registered and knows who
        // wears what.
        hats.takeOffAll();
        ticker.stop();
        // After this, refreshAllLater, preview, refresh and the task queued by reload all see the
        // service as stopped.
        ticker = null;
        trails.stop();
        effects.stop();
        HandlerList.unregisterAll(effects.entities());
        if (reward != null) {
            reward.unsubscribe();
            reward = null;
        }
        // Emptying the cache makes owns and equipped answer from permissions only until the next
        // start loads states again.
        cache.clear();
        // Cleared last, so a second stop returns at once and the action-backed API throws
        // IllegalStateException.
        actions = null;
    }

    /** Reloads cosmetics.yml and applies the new limits. */
    public void reload() {
        // The file is read and the catalog refilled on the calling thread. Only the renderer
        // limits are applied on the primary thread below.
        CosmeticSettings fresh = loadSettings();
        settings = fresh;
        catalog.load(fresh.cosmetics(), fresh.categories(), fresh.rarities());
        if (active != null) {
            // Only the group defaults are replaced. The ActiveSlots object, with its server id and
            // group, stays.
            active.defaults(fresh.activeGroups());
        }
        // Clearing the once-only warnings lets the new config report its hat, shape and filter
        // problems again.
        warned.clear();
        // The renderers and the online-player loop must only be touched on the primary thread, so
        // this part is handed over there.
        onMain(() -> {
            // A null ticker means stop has run between the reload call and this task, and the task
            // then changes nothing.
            if (ticker != null) {
                CosmeticSettings.Performance limits = fresh.performance();
                CosmeticSettings.Triggers rules = fresh.triggers();
                ticker.configure(limits.intervalTicks(), limits.maxParticles());
                effects.configure(
                        limits.maxParticles(), limits.maxEffects(), limits.maxEffectEntities());
                trails.configure(rules.trailInterval(), rules.trailTicks(), rules.trailTracked());
                validate();
                // Everyone is re-dressed, so changed articles, active slots or limits show at once
                // instead of at the next equip.
                refreshAll();
            }
        });
    }

    public CosmeticSettings settings() {
        return settings;
    }

    /** The catalog of all cosmetics, categories and rarities. */
    public CosmeticCatalog catalog() {
        return catalog;
    }

    /**
     * Whether the wardrobe can charge money at all: the economy service is
     * enabled and the economy system is on.
     */
    public boolean economyOn() {
        // Both must hold. For example, with the economy service enabled but the "economy" system
        // switched off in the config, the wardrobe charges nothing.
        return economy.enabled() && config.systemEnabled("economy");
    }

    /**
     * Whether the wardrobe should offer to buy the article: the wardrobe
     * charges and the article has a price in a known currency.
     *
     * @param cosmetic the article the button is for
     */
    public boolean forSale(Cosmetic cosmetic) {
        // An article whose price names a currency the economy does not know is shown as not for
        // sale, even though it has a price.
        return economyOn()
                && cosmetic.priceTag().flatMap(price -> economy.currency(price.currency())).isPresent();
    }

    /**
     * The balance from the cached profile, without a database query.
     *
     * @param player   the player
     * @param currency the currency of the article
     *
     * @return the balance, or 0 while no profile is cached
     */
    public long balance(Player player, String currency) {
        // An offline player, or one whose profile is not cached yet, reads as 0 rather than
        // triggering a query.
        return profiles.getCached(player.getUniqueId())
                .map(profile -> profile.balance(Currency.of(currency)))
                .orElse(0L);
    }

    /** The rarity of an article, with the catalog fallback. */
    public CosmeticRarity rarityOf(Cosmetic cosmetic) {
        return catalog.rarityOf(cosmetic);
    }

    /**
     * Whether the player has the permission for an article, either the
     * global one or the article's own.
     *
     * @param player   the player, from the running server
     * @param cosmetic the article in question
     */
    public boolean permitted(Player player, Cosmetic cosmetic) {
        // The "torvaren.cosmetics.all" permission grants every article. An article with no
        // permission of its own can only be had through that global one.
        return player.hasPermission("torvaren.cosmetics.all")
                || !cosmetic.permission().isEmpty() && player.hasPermission(cosmetic.permission());
    }

    /**
     * Whether the player owns the article, from the cached state or
     * through the permission.
     *
     * @param player   the player, from the running server
     * @param cosmetic the article in question
     */
    public boolean ownsHere(Player player, Cosmetic cosmetic) {
        PlayerCosmetics state = cache.get(player.getUniqueId());
        // The && binds tighter than ||, so this reads (cached and owned) or permitted. The
        // permission counts even before the state has loaded.
        return state != null && state.owns(cosmetic.id()) || permitted(player, cosmetic);
    }

    /** Whether the article can be previewed. */
    public boolean previewable(Cosmetic cosmetic) {
        // A non-positive preview time switches previews off completely. Articles without
        // particles, such as plain hats, can never be previewed.
        return settings.previewSeconds() > 0 && cosmetic.particles().isPresent();
    }

    /**
     * Shows the article in front of a viewer, for them alone.
     *
     * <p>The place: {@link #PREVIEW_DISTANCE} blocks in front of the viewer,
     * level with the ground, facing the viewer.
     *
     * @param viewer   the viewer, from the running server
     * @param cosmetic the article in question
     *
     * @return whether a preview was started
     */
    public boolean preview(Player viewer, Cosmetic cosmetic) {
        if (!previewable(cosmetic) || ticker == null) {
            return false;
        }
        Location eye = viewer.getLocation();
        // Only the horizontal part of the view is used. Looking straight up or down leaves an
        // almost zero vector, and normalizing that would give NaN, so it falls back to +Z.
        Vector direction = eye.getDirection().setY(0);
        if (direction.lengthSquared() < 1.0e-4) {
            direction = new Vector(0, 0, 1);
        }
        // The anchor lies 2.6 blocks ahead at the height of the viewer's feet. For example, facing
        // along +Z from z=10, it sits at z=12.6.
        Location anchor = eye.clone().add(direction.normalize().multiply(PREVIEW_DISTANCE));
        // Turning by 180 degrees makes the anchor face back at the viewer. Pitch 0 keeps shapes
        // that use the yaw upright.
        anchor.setYaw(eye.getYaw() + 180);
        anchor.setPitch(0);

        // Any effect preview still running for this viewer is stopped, so the new preview does not
        // overlap the old one.
        effects.stopPreviews(viewer.getUniqueId());
        ticker.preview(viewer.getUniqueId(), cosmetic, anchor, settings.previewSeconds());
        return true;
    }

    /**
     * Takes off everything the player wears.
     *
     * @param player the player
     *
     * @return the result of the action
     */
    public CompletableFuture<CosmeticResult> unequipAll(UUID player) {
        // Runs the action on the primary thread through onMainFuture. applied then caches any
        // changed state and re-dresses the player.
        return onMainFuture(() -> actions().unequipAll(player))
                .thenApply(outcome -> applied(player, outcome));
    }

    /**
     * The GUI icon of an article: its own icon, for a hat otherwise the hat
     * item, and else the icon of its category.
     */
    public Material icon(Cosmetic cosmetic) {
        // The category icon is the last fallback, and CHEST covers a category icon that is not a
        // valid item.
        Material fallback = material(catalog.category(cosmetic.slot()).icon(), Material.CHEST);
        if (cosmetic.hat().isPresent()) {
            // A hat with no icon of its own shows its hat material. An invalid name in either one
            // ends at the category fallback, not at an error.
            String chosen = cosmetic.icon().isEmpty()
                    ? cosmetic.hat().get().material()
                    : cosmetic.icon();
            return material(chosen, fallback);
        }
        // Non-hat articles use their own icon when it is set and valid, else the category
        // fallback.
        return cosmetic.icon().isEmpty() ? fallback : material(cosmetic.icon(), fallback);
    }

    /**
     * The {@link #icon(Cosmetic)} as an item builder, with the texture of a
     * head hat when the article has no icon of its own.
     */
    public ItemBuilder iconBuilder(Cosmetic cosmetic) {
        ItemBuilder builder = ItemBuilder.of(icon(cosmetic));
        // The head texture is only applied to a head hat without its own icon. An explicit icon
        // keeps its plain look, and a texture that yields no hash is ignored.
        cosmetic.hat()
                .filter(CosmeticHat::head)
                .filter(hat -> cosmetic.icon().isEmpty())
                .flatMap(hat -> HatTextures.hash(hat.texture()))
                .ifPresent(builder::headTexture);
        return builder;
    }

    public static Material material(String name, Material fallback) {
        // Null, blank and unknown names give the fallback. validate passes null as the fallback to
        // detect invalid names.
        Material material = name == null || name.isBlank() ? null : Material.matchMaterial(name);
        // Materials that exist but are not items, or are air, also give the fallback. For example,
        // "stone" gives STONE, while "air" gives the fallback.
        return material == null || !material.isItem() || material.isAir() ? fallback : material;
    }

    // --- the API boundary -------------------------------------------------

    @Override
    public List<Cosmetic> cosmetics() {
        return catalog.all();
    }

    @Override
    public Optional<Cosmetic> cosmetic(String id) {
        return catalog.find(id);
    }

    @Override
    public List<CosmeticSlot> slots() {
        // The slots come in the order of the catalog's categories, not in the enum order of
        // CosmeticSlot.
        return catalog.categories().stream().map(CosmeticCategory::slot).toList();
    }

    @Override
    public List<CosmeticRarity> rarities() {
        return catalog.rarities();
    }

    @Override
    public Optional<CosmeticRarity> rarity(String id) {
        return catalog.rarity(id);
    }

    @Override
    public CompletableFuture<PlayerCosmetics> load(UUID player) {
        // Throws IllegalStateException before start. The loaded state is returned to every caller
        // but cached only for players online here, through remember.
        return actions().state(player).thenApply(state -> {
            remember(player, state);
            return state;
        });
    }

    @Override
    public Optional<PlayerCosmetics> cached(UUID player) {
        // A null id or an uncached player gives empty, never an exception.
        return player == null ? Optional.empty() : Optional.ofNullable(cache.get(player));
    }

    @Override
    public boolean owns(UUID player, String id) {
        // An id missing from the catalog gives false, even when the stored state still lists it as
        // owned.
        Optional<Cosmetic> cosmetic = catalog.find(id);
        if (player == null || cosmetic.isEmpty()) {
            return false;
        }
        // First from the cached state, then from the permission.
        PlayerCosmetics state = cache.get(player);
        if (state != null && state.owns(id)) {
            return true;
        }
        Player online = plugin.getServer().getPlayer(player);
        // The permission fallback only works for players online on this server, because it needs a
        // Player.
        return online != null && permitted(online, cosmetic.get());
    }

    @Override
    public Optional<Cosmetic> equipped(UUID player, CosmeticSlot slot) {
        PlayerCosmetics state = player == null ? null : cache.get(player);
        // A slot disabled in the catalog shows nothing, whatever choice is stored.
        if (state == null || !catalog.enabled(slot)) {
            return Optional.empty();
        }
        // Once more through owns(): somebody who has lost the permission
        // since the choice was saved gets nothing displayed.
        return state.equipped(slot)
                .flatMap(catalog::find)
                .filter(cosmetic -> owns(player, cosmetic.id()));
    }

    @Override
    public CompletableFuture<CosmeticResult> purchase(UUID player, String id) {
        // Purchase and equip are started on the primary thread. The id is normalized by key, and
        // the name comes from the cached profile or the online player.
        return onMainFuture(() -> actions().purchase(player, name(player), key(id)))
                .thenApply(outcome -> applied(player, outcome));
    }

    @Override
    public CompletableFuture<CosmeticResult> unlock(UUID player, String id, CosmeticSource source) {
        // Unlike purchase and equip, unlock, revoke and unequip call the action layer directly on
        // the caller's thread.
        return actions().unlock(player, name(player), key(id), source)
                .thenApply(outcome -> applied(player, outcome));
    }

    @Override
    public CompletableFuture<CosmeticResult> revoke(UUID player, String id) {
        return actions().revoke(player, key(id))
                .thenApply(outcome -> applied(player, outcome));
    }

    @Override
    public CompletableFuture<CosmeticResult> equip(UUID player, String id) {
        return onMainFuture(() -> actions().equip(player, key(id)))
                .thenApply(outcome -> applied(player, outcome));
    }

    @Override
    public CompletableFuture<CosmeticResult> unequip(UUID player, CosmeticSlot slot) {
        return actions().unequip(player, slot)
                .thenApply(outcome -> applied(player, outcome));
    }

    @Override
    public CompletableFuture<Boolean> hideOthers(UUID player, boolean hide) {
        // The returned flag is read from the saved state, so it reflects what was stored rather
        // than the requested value.
        return actions().hide(player, hide).thenApply(state -> {
            remember(player, state);
            return state.hidesOthers();
        });
    }

    @Override
    public Subscription register(Cosmetic cosmetic) {
        // Wearers are refreshed now, and refreshed again on unsubscribe, so an article that is
        // added, replaced or removed is redrawn without a reload.
        Subscription registered = catalog.register(cosmetic);
        refreshAllLater();
        // Removing the cosmetic refreshes the wearers again.
        return () -> {
            registered.unsubscribe();
            refreshAllLater();
        };
    }

    @Override
    public Subscription registerShape(String shape, CosmeticRenderer renderer) {
        Subscription registered = shapes.register(shape, renderer);
        // The shape is known now; a later problem may warn again.
        warned.remove("shape:" + shape);
        return registered;
    }

    @Override
    public Subscription registerEffectKind(String kind, CosmeticEffectKind effect) {
        // The field is read once, so the null check and the call work on the same object even if
        // stop runs in between.
        PaperEffects current = effects;
        if (current == null) {
            throw new IllegalStateException("cosmetics are not started");
        }
        return current.register(kind, effect);
    }

    @Override
    public Subscription addViewFilter(CosmeticViewFilter filter) {
        Objects.requireNonNull(filter, "filter");
        filters.add(filter);
        // Removal is by equality, so a filter added twice needs two unsubscribes before it is
        // gone.
        return () -> filters.remove(filter);
    }

    @Override
    public boolean active(CosmeticSlot slot) {
        ActiveSlots current = active;
        // False before start or for a null slot, instead of an exception.
        return current != null && slot != null && current.active(catalog.category(slot));
    }

    @Override
    public void enable(CosmeticSlot slot) {
        // Throws IllegalStateException before start. The refresh is queued, so the switch shows on
        // the next primary-thread tick.
        activeSlots().set(slot, true);
        refreshAllLater();
    }

    @Override
    public void disable(CosmeticSlot slot) {
        activeSlots().set(slot, false);
        refreshAllLater();
    }

    @Override
    public void reset(CosmeticSlot slot) {
        activeSlots().reset(slot);
        refreshAllLater();
    }

    @Override
    public boolean playEffect(UUID player, CosmeticSlot slot, CosmeticSpot spot) {
        if (spot == null) {
            return false;
        }
        // A null spot is rejected here because the other overload uses null to mean "on the
        // player".
        return play(player, slot, spot, CosmeticEffectEvent.Trigger.API);
    }

    @Override
    public boolean playEffect(UUID player, CosmeticSlot slot) {
        return play(player, slot, null, CosmeticEffectEvent.Trigger.API);
    }

    @Override
    public boolean playEffect(UUID player, Cosmetic cosmetic, CosmeticSpot spot) {
        // The target must be online here, the article must have particles, and its slot must be
        // enabled in the catalog.
        Player online = player == null ? null : plugin.getServer().getPlayer(player);
        if (online == null || cosmetic == null
                || cosmetic.particles().isEmpty()
                || !catalog.enabled(cosmetic.slot())) {
            return false;
        }
        // No ownership check: the caller chooses the cosmetic.
        return schedule(online, cosmetic, spot, CosmeticEffectEvent.Trigger.API);
    }

    @Override
    public int stopEffects(UUID player) {
        PaperEffects current = effects;
        if (player == null || current == null) {
            return 0;
        }
        // On the primary thread the number of stopped effects is returned. From another thread the
        // stop is queued and 0 is returned, because the count is not known yet.
        if (plugin.getServer().isPrimaryThread()) {
            return current.stop(player);
        }
        onMain(() -> current.stop(player));
        return 0;
    }

    @Override
    public boolean trail(UUID player, UUID projectile) {
        if (player == null || projectile == null || trails == null) {
            return false;
        }
        if (!plugin.getServer().isPrimaryThread()) {
            // Entities are only looked up on the primary thread.
            onMain(() -> trail(player, projectile));
            // The true only means the attempt was queued. The result of the rescheduled call is
            // dropped.
            return true;
        }
        Player online = plugin.getServer().getPlayer(player);
        Entity entity = plugin.getServer().getEntity(projectile);
        // The UUID must belong to a valid projectile of this server, and the player must be online
        // here.
        return online != null && entity instanceof Projectile flying && flying.isValid()
                && startTrail(online, flying, CosmeticEffectEvent.Trigger.API);
    }

    @Override
    public boolean effectEntity(UUID entity) {
        PaperEffects current = effects;
        // False before start. This tells other plugins whether an entity was spawned by an effect.
        return current != null && current.entities().marked(entity);
    }

    @Override
    public boolean automatic(CosmeticSlot slot) {
        if (slot == null) {
            return false;
        }
        Boolean override = automatic.get(slot);
        // An override wins over the config. For example, after setAutomatic(KILL_EFFECT, false)
        // this returns false even when the config says automatic.
        return override != null ? override : settings.triggers().auto(slot);
    }

    @Override
    public void setAutomatic(CosmeticSlot slot, boolean on) {
        // triggered throws IllegalArgumentException for every slot except projectile-trail and
        // kill-effect, so no other key gets into the map.
        automatic.put(triggered(slot), on);
    }

    @Override
    public void resetAutomatic(CosmeticSlot slot) {
        automatic.remove(triggered(slot));
    }

    // --- the effect pipeline ---------------------------------------------

    /** Plays the effect the player shows in a slot, at the spot or on the player. */
    boolean play(UUID player, CosmeticSlot slot, CosmeticSpot spot, CosmeticEffectEvent.Trigger trigger) {
        Player online = player == null ? null : plugin.getServer().getPlayer(player);
        if (online == null || slot == null) {
            return false;
        }
        // Only particle articles play. A shown hat-only article in the slot gives false.
        Optional<Cosmetic> cosmetic = shown(online, slot).filter(found -> found.particles().isPresent());
        return cosmetic.isPresent() && schedule(online, cosmetic.get(), spot, trigger);
    }

    /** Plays the effect the wearer shows in a slot at a fixed location. */
    boolean playAt(Player wearer, CosmeticSlot slot, Location at, CosmeticEffectEvent.Trigger trigger) {
        Optional<Cosmetic> cosmetic = shown(wearer, slot).filter(found -> found.particles().isPresent());
        // The effect stays at the given location instead of following the wearer.
        return cosmetic.isPresent() && startEffect(wearer, cosmetic.get(), at, false, trigger);
    }

    /** Starts the shooter's projectile trail on a projectile. */
    boolean startTrail(Player shooter, Projectile projectile, CosmeticEffectEvent.Trigger trigger) {
        Optional<Cosmetic> cosmetic = shown(shooter, CosmeticSlot.PROJECTILE_TRAIL)
                .filter(found -> found.particles().isPresent());
        // The checks in order: the shooter shows a particle trail, the service runs, the shooter
        // is visible with effect rules (so invisibility does not hide it), and the projectile is
        // not itself an effect entity.
        if (cosmetic.isEmpty() || trails == null || !wearerShows(shooter, true)
                || effects.entities().marked(projectile)) {
            return false;
        }
        Location at = projectile.getLocation();
        // A listener that cancels the event stops the trail before it is tracked.
        if (!published(shooter, cosmetic.get(), at, trigger)) {
            return false;
        }
        // The projectile is tracked by its UUID, together with the owner and the article that are
        // later passed to paintTrail.
        return trails.track(projectile.getUniqueId(), projectile, shooter.getUniqueId(), cosmetic.get());
    }

    void landed(UUID projectile) {
        if (trails != null) {
            trails.land(projectile);
        }
    }

    /** Drops the trails of projectiles whose chunk was unloaded. */
    void unloaded(List<Entity> entities) {
        if (trails == null || entities.isEmpty()) {
            return;
        }
        // A set gives constant-time lookups when forget tests each tracked projectile against the
        // unloaded entities.
        Set<UUID> gone = new HashSet<>();
        entities.forEach(entity -> gone.add(entity.getUniqueId()));
        trails.forget(projectile -> gone.contains(projectile.getUniqueId()));
    }

    /**
     * Plays the target's effect of a slot for a command, at the given
     * location or following the target when it is null.
     *
     * @return the played cosmetic, or empty when nothing was played
     */
    Optional<Cosmetic> playCommand(Player target, CosmeticSlot slot, Location at) {
        Optional<Cosmetic> cosmetic = shown(target, slot).filter(found -> found.particles().isPresent());
        if (cosmetic.isEmpty()) {
            return Optional.empty();
        }
        // Without a location the effect starts at the target and follows them; with one it stays
        // fixed there.
        boolean played = startEffect(target, cosmetic.get(), at == null ? target.getLocation() : at, at == null,
                CosmeticEffectEvent.Trigger.COMMAND);
        return played ? cosmetic : Optional.empty();
    }

    boolean visibleWearer(Player player) {
        return wearerShows(player, true);
    }

    /** Starts the effect now on the primary thread, or schedules it there. */
    private boolean schedule(Player wearer, Cosmetic cosmetic, CosmeticSpot spot, CosmeticEffectEvent.Trigger trigger) {
        // The spot's world is resolved up front. An unknown world name fails immediately, even
        // before any thread hop.
        World world = spot == null ? null : plugin.getServer().getWorld(spot.world());
        if (spot != null && world == null) {
            return false;
        }
        if (plugin.getServer().isPrimaryThread()) {
            return startEffect(wearer, cosmetic, location(wearer, world, spot), spot == null, trigger);
        }
        // The wearer may leave before the task runs, so online is checked again there. The caller
        // only learns that the effect was queued.
        onMain(() -> {
            if (wearer.isOnline()) {
                startEffect(wearer, cosmetic, location(wearer, world, spot), spot == null, trigger);
            }
        });
        return true;
    }

    private static Location location(Player wearer, World world, CosmeticSpot spot) {
        if (spot == null) {
            return wearer.getLocation();
        }
        // Pitch is always 0, and the yaw of the spot is narrowed to float.
        return new Location(world, spot.x(), spot.y(), spot.z(), (float) spot.yaw(), 0);
    }

    /**
     * Publishes the effect event and plays the effect for every viewer in
     * range. With nobody in range nothing is played, but it still counts as
     * started.
     */
    private boolean startEffect(Player wearer, Cosmetic cosmetic, Location at, boolean follow,
            CosmeticEffectEvent.Trigger trigger) {
        PaperEffects current = effects;
        // Worn-particle rules do not apply here: with effect=true, invisibility and death do not
        // stop an effect, but vanish and spectator mode do.
        if (current == null || !wearer.isOnline() || at.getWorld() == null || !wearerShows(wearer, true)) {
            return false;
        }
        if (!published(wearer, cosmetic, at, trigger)) {
            return false;
        }
        List<Player> viewers = viewers(wearer, at, cosmetic.slot());
        // With nobody in range, the event has still been published and true is returned, but no
        // particles are spent.
        if (viewers.isEmpty()) {
            return true;
        }
        // The preview flag is false, so this counts as a real effect and not as a viewer's
        // preview.
        return current.play(wearer.getUniqueId(), cosmetic, at, follow, false, viewers);
    }

    /**
     * Publishes a {@link CosmeticEffectEvent} for the effect.
     *
     * @return whether the effect is still allowed to run
     */
    private boolean published(Player wearer, Cosmetic cosmetic, Location at, CosmeticEffectEvent.Trigger trigger) {
        // The event carries the location as a CosmeticSpot, so listeners get a world name and
        // coordinates instead of a Bukkit Location.
        CosmeticEffectEvent event = new CosmeticEffectEvent(
                wearer.getUniqueId(), cosmetic,
                CosmeticSpot.of(at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), at.getYaw()),
                trigger);
        services.events().publish(event);
        // Any listener that cancels the event makes the caller skip the effect.
        return !event.isCancelled();
    }

    /** Checks that the slot has an automatic trigger. */
    private static CosmeticSlot triggered(CosmeticSlot slot) {
        // Only these two slots have triggers in AutoTriggers. A null slot gets the same exception
        // with "null" as its id.
        if (!CosmeticSlot.PROJECTILE_TRAIL.equals(slot) && !CosmeticSlot.KILL_EFFECT.equals(slot)) {
            throw new IllegalArgumentException("the slot " + (slot == null ? "null" : slot.id())
                    + " has no automatic trigger, only projectile-trail and kill-effect have one");
        }
        return slot;
    }

    // --- listeners --------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        hats.cleanUp(player);
        // A failed load is only logged. The player then has no cached state and sees only articles
        // granted through permissions.
        load(player.getUniqueId()).exceptionally(error -> {
            plugin.getLogger().log(Level.WARNING, "Could not load the cosmetics of " + player.getName(), error);
            return null;
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Every piece of per-player state is dropped: worn particles, tracked trails, running
        // effects and previews, and the cached state.
        ticker.forget(id);
        trails.forgetOwner(id);
        effects.stop(id);
        effects.stopPreviews(id);
        cache.remove(id);
    }

    // --- runtime ----------------------------------------------------------

    /** Immediately re-dresses one player: particle trail, aura and hat. */
    void refresh(Player player) {
        if (ticker == null || !player.isOnline()) {
            return;
        }
        // The ticker gets the trail and the aura. Null for either one stops that part from being
        // drawn.
        Cosmetic trail = shown(player, CosmeticSlot.TRAIL)
                .filter(found -> found.particles().isPresent()).orElse(null);
        Cosmetic aura = shown(player, CosmeticSlot.AURA)
                .filter(found -> found.particles().isPresent()).orElse(null);
        ticker.wear(player.getUniqueId(), trail, aura);
        // Only an article with a hat look is worn. Null makes the hat service take off any current
        // hat.
        hats.wear(player, shown(player, CosmeticSlot.HAT)
                .filter(found -> found.hat().isPresent()).orElse(null));
    }

    /** Tells the player about a cosmetic unlocked through a reward. */
    void tellUnlocked(UUID uuid, CosmeticResult result) {
        Player player = plugin.getServer().getPlayer(uuid);
        // An unknown cosmetic is a config problem, so it is logged even when the player is
        // offline.
        if (result.status() == CosmeticResult.Status.UNKNOWN) {
            plugin.getLogger().warning("A reward names a cosmetic that is not in cosmetics.yml");
            return;
        }
        if (player == null || result.cosmetic().isEmpty()) {
            return;
        }
        Locale language = texts.language(player);
        Component name = texts.name(result.cosmetic().get(), rarityOf(result.cosmetic().get()), language, uuid);
        // A success sends the unlocked message, ALREADY_OWNED sends the owned message, and every
        // other failure stays silent.
        if (result.success()) {
            player.sendMessage(texts.render(language, "cosmetics.unlocked", texts.cosmetic(name)));
        } else if (result.status() == CosmeticResult.Status.ALREADY_OWNED) {
            player.sendMessage(texts.render(language, "cosmetics.unlocked-owned", texts.cosmetic(name)));
        }
    }

    /** The cosmetic the player shows in a slot: the slot is active and the cosmetic equipped. */
    private Optional<Cosmetic> shown(Player player, CosmeticSlot slot) {
        // The slot must be active on this server first. equipped then checks the catalog and
        // ownership.
        return active(slot) ? equipped(player.getUniqueId(), slot) : Optional.empty();
    }

    private ItemStack hatItem(Player player, Cosmetic cosmetic) {
        Optional<CosmeticHat> look = cosmetic.hat();
        if (look.isEmpty()) {
            return null;
        }
        // An unusable hat warns once per cosmetic and returns null, so the hat service puts
        // nothing on.
        HatSafety.Verdict verdict = HatSafety.check(look.get().material());
        if (!verdict.usable()) {
            if (warned.add("hat:" + cosmetic.id())) {
                plugin.getLogger().warning("The hat " + cosmetic.id() + " is not worn: " + verdict.reason());
            }
            return null;
        }
        Locale language = texts.language(player);
        // A verdict material that does not resolve to an item falls back to PLAYER_HEAD.
        ItemBuilder builder = ItemBuilder.of(material(verdict.material(), Material.PLAYER_HEAD))
                .name(texts.name(cosmetic, rarityOf(cosmetic), language, player.getUniqueId()))
                .lore(texts.render(language, "cosmetics.hat-lore"));
        // The texture is only applied to head hats.
        if (look.get().head()) {
            HatTextures.hash(look.get().texture()).ifPresent(builder::headTexture);
        }
        ItemStack item = builder.build();
        // The safety rules are applied after building, through the editor below, so they act on
        // the final meta.
        item.editMeta(meta -> HatSafety.apply(verdict, hatEditor(meta)));
        return item;
    }

    /** The editor {@link HatSafety#apply} uses to make a hat item harmless. */
    private HatSafety.Editor hatEditor(ItemMeta meta) {
        return new HatSafety.Editor() {
            @Override
            public void neutralizeAttributes() {
                // Replace all modifiers with a single zero armor modifier on
                // the head.
                meta.setAttributeModifiers(null);
                // The modifier key is namespaced to this plugin. All hats share it, so the whole
                // meta carries exactly one such modifier.
                meta.addAttributeModifier(Attribute.ARMOR, new AttributeModifier(
                        new NamespacedKey(plugin, "cosmetic-hat-armor"),
                        0,
                        AttributeModifier.Operation.ADD_NUMBER,
                        EquipmentSlotGroup.HEAD));
                meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            }

            @Override
            public void removeEnchantments() {
                meta.removeEnchantments();
            }

            @Override
            public void disguise(String model, String asset) {
                // Shows the item with another model and equipment asset
                // while it stays equippable on the head.
                meta.setItemModel(NamespacedKey.minecraft(model));
                // The existing equippable component is edited and then set back, because changes
                // to the returned component only take effect once it is stored again.
                EquippableComponent equippable = meta.getEquippable();
                equippable.setSlot(EquipmentSlot.HEAD);
                equippable.setModel(NamespacedKey.minecraft(asset));
                meta.setEquippable(equippable);
            }
        };
    }

    /** Paints one wearer; returns the spent particle count, negative means: over the budget. */
    private int paintWorn(Player wearer, Cosmetic cosmetic, long tick, boolean moving, int budget) {
        Optional<CosmeticParticles> look = cosmetic.particles();
        // With effect=false, invisibility and death also hide worn particles, and hidden wearers
        // spend nothing.
        if (look.isEmpty() || !wearerShows(wearer, false)) {
            return 0;
        }
        Location at = wearer.getLocation();
        List<Player> viewers = viewers(wearer, at, cosmetic.slot());
        if (viewers.isEmpty()) {
            return 0;
        }
        List<CosmeticPoint> points = points(new CosmeticFrame(wearer.getUniqueId(), tick, at.getYaw(), moving, look.get()));
        // The cost counts each point once per viewer. For example, 20 points and 3 viewers cost
        // 60; with a budget of 50, nothing is spawned and -1 is returned.
        int cost = points.size() * viewers.size();
        if (cost > budget) {
            return -1;
        }
        spawner.spawn(at.getWorld(), at.getX(), at.getY(), at.getZ(), look.get(), points, viewers, range());
        // An empty point list still reports 1, so a painted wearer never returns the 0 used for
        // "nothing drawn".
        return Math.max(1, cost);
    }

    /**
     * Paints the preview, visible to the viewer only. An effect is played
     * once and returns the ticks to wait; particles return 0.
     */
    private int paintPreview(Player viewer, Cosmetic cosmetic, Location anchor, long tick) {
        Optional<CosmeticParticles> look = cosmetic.particles();
        if (look.isEmpty()) {
            return 0;
        }
        List<Player> only = List.of(viewer);
        CosmeticSlot slot = cosmetic.slot();
        // Effect slots other than projectile-trail play once through the effects with the preview
        // flag set. For example, a duration of 40 waits 60 ticks, and a duration of 0 or less
        // waits 20.
        if (slot.effect() && !slot.equals(CosmeticSlot.PROJECTILE_TRAIL)) {
            effects.stopPreviews(viewer.getUniqueId());
            effects.play(viewer.getUniqueId(), cosmetic, anchor, false, true, only);
            return Math.max(PREVIEW_PAUSE, effects.duration(look.get()) + PREVIEW_PAUSE);
        }
        Location at = anchor;
        if (slot.equals(CosmeticSlot.PROJECTILE_TRAIL)) {
            // A projectile trail is shown flying sideways in an arc, once
            // every PREVIEW_FLIGHT ticks.
            double share = Math.floorMod(tick, PREVIEW_FLIGHT) / (double) PREVIEW_FLIGHT;
            // The offset (-cos yaw, -sin yaw) lies at a right angle to where the anchor faces, so
            // the arc crosses the viewer's sight from one side to the other.
            double radians = Math.toRadians(anchor.getYaw());
            double side = (share - 0.5) * 4.0;
            at = anchor.clone().add(
                    -Math.cos(radians) * side,
                    1.0 + Math.sin(share * Math.PI) * 1.2,
                    -Math.sin(radians) * side);
        }
        // Trails and projectile trails are rendered as moving, so shapes that differ between
        // standing and moving show their moving form.
        List<CosmeticPoint> points = points(new CosmeticFrame(viewer.getUniqueId(), tick,
                anchor.getYaw(),
                slot.equals(CosmeticSlot.TRAIL)
                        || slot.equals(CosmeticSlot.PROJECTILE_TRAIL),
                look.get()));
        spawner.spawn(at.getWorld(), at.getX(), at.getY(), at.getZ(), look.get(), points, only, range());
        return 0;
    }

    /**
     * Whether the projectile is flying right now: valid, not stuck in a
     * block, and a fish hook neither hooked nor on the ground.
     */
    private boolean inFlight(Projectile projectile) {
        if (!projectile.isValid()) {
            return false;
        }
        // An arrow stuck in a block has landed. A fish hook counts as flying only while unhooked
        // and off the ground, and any other valid projectile flies.
        if (projectile instanceof AbstractArrow arrow && arrow.isInBlock()) {
            return false;
        }
        return !(projectile instanceof FishHook hook)
                || hook.getState() == FishHook.HookState.UNHOOKED && !hook.isOnGround();
    }

    /**
     * Draws the projectile trail at the projectile. Returns false only
     * when the particle budget is used up.
     */
    private boolean paintTrail(Projectile projectile, UUID owner, Cosmetic cosmetic, long age) {
        Player wearer = plugin.getServer().getPlayer(owner);
        Optional<CosmeticParticles> look = cosmetic.particles();
        // A missing wearer or a hidden wearer returns true, so the projectile stays tracked and
        // simply draws nothing this step.
        if (wearer == null || look.isEmpty() || !wearerShows(wearer, true)) {
            return true;
        }
        Location at = projectile.getLocation();
        List<Player> viewers = viewers(wearer, at, CosmeticSlot.PROJECTILE_TRAIL);
        if (viewers.isEmpty()) {
            return true;
        }
        List<CosmeticPoint> points = points(new CosmeticFrame(owner, age, at.getYaw(), true, look.get()));
        // The budget is shared with the effects and is charged points times viewers. When it is
        // used up, false is returned and nothing is spawned.
        if (!effects.budget().take(points.size() * viewers.size())) {
            return false;
        }
        spawner.spawn(at.getWorld(), at.getX(), at.getY(), at.getZ(), look.get(), points, viewers, range());
        return true;
    }

    /**
     * Calculates the points of a frame: an unknown shape warns once, a
     * throwing renderer yields no point and a warning.
     */
    List<CosmeticPoint> points(CosmeticFrame frame) {
        String shape = frame.look().shape();
        // An unknown shape warns once per shape, but rendering still goes ahead and draws a point
        // instead.
        if (!shapes.known(shape) && warned.add("shape:" + shape)) {
            plugin.getLogger().warning("The cosmetic shape " + shape + " is unknown, drawing a point instead. "
                    + "Built in: " + String.join(", ", CosmeticShapes.BUILT_IN));
        }
        try {
            return shapes.render(frame);
        } catch (RuntimeException | LinkageError e) {
            if (warned.add("failed:" + shape)) {
                plugin.getLogger().log(Level.WARNING, "The cosmetic shape " + shape + " of another plugin failed", e);
            }
            // The empty list makes every caller spend nothing and draw nothing for this frame.
            return List.of();
        }
    }

    /** Who is allowed to see the cosmetic of the wearer within range. */
    private List<Player> viewers(Player wearer, Location at, CosmeticSlot slot) {
        double range = range();
        List<Player> viewers = new ArrayList<>();
        for (Player viewer : at.getWorld().getPlayers()) {
            boolean self = viewer.getUniqueId().equals(wearer.getUniqueId());
            // A hiding preference only hides other players' cosmetics. Viewers without cached
            // state count as not hiding.
            boolean hides = !self && cached(viewer.getUniqueId())
                    .map(PlayerCosmetics::hidesOthers).orElse(false);
            // Wearers always see their own cosmetic, whatever the canSee state or the filters say.
            // Range is compared as a squared distance against the view distance.
            boolean allowed = ViewRules.viewerSees(
                    self,
                    self || viewer.canSee(wearer),
                    hides,
                    viewer.getLocation().distanceSquared(at),
                    range,
                    self || filtersAllow(viewer, wearer, slot));
            if (allowed) {
                viewers.add(viewer);
            }
        }
        return viewers;
    }

    /**
     * Whether every registered view filter lets the viewer see the
     * cosmetic. A throwing filter of another plugin is skipped.
     */
    private boolean filtersAllow(Player viewer, Player wearer, CosmeticSlot slot) {
        for (CosmeticViewFilter filter : filters) {
            try {
                // The first filter that says no hides the cosmetic, and filters are asked once per
                // viewer and wearer.
                if (!filter.shows(viewer.getUniqueId(), wearer.getUniqueId(), slot)) {
                    return false;
                }
            } catch (RuntimeException | LinkageError e) {
                // A throwing filter counts as allowing, and it warns once per filter class until
                // the next reload.
                if (warned.add("filter:" + filter.getClass().getName())) {
                    plugin.getLogger().log(Level.WARNING, "A cosmetic view filter of another plugin failed", e);
                }
            }
        }
        return true;
    }

    /**
     * Whether the wearer shows their cosmetic right now. Vanished players
     * and spectators show nothing. Invisibility and death only hide worn
     * particles, not effects.
     */
    private boolean wearerShows(Player player, boolean effect) {
        // Without a vanish service, nobody counts as vanished.
        boolean vanished = VanishApi.service()
                .map(vanish -> vanish.vanished(player.getUniqueId()))
                .orElse(false);
        // For effects, invisibility and death are ignored, so a dead player's kill effect can
        // still play.
        boolean invisible = !effect
                && (player.isInvisible() || player.hasPotionEffect(PotionEffectType.INVISIBILITY));
        boolean silent = !effect && player.isDead();
        return ViewRules.wearerShows(
                vanished,
                player.getGameMode() == GameMode.SPECTATOR,
                invisible,
                silent);
    }

    double range() {
        // Read from the current settings on each call, so a reload takes effect at once.
        return settings.performance().viewDistance();
    }

    // --- helpers ----------------------------------------------------------

    private CosmeticResult applied(UUID player, CosmeticActions.Outcome outcome) {
        // Only an outcome that carries a changed state updates the cache; the result is returned
        // either way.
        outcome.changedState().ifPresent(state -> remember(player, state));
        return outcome.result();
    }

    /**
     * Caches the state of a player online on this server and re-dresses
     * them on the primary thread.
     */
    private void remember(UUID player, PlayerCosmetics state) {
        if (plugin.getServer().getPlayer(player) == null) {
            // Offline players are not cached, no quit would remove them.
            return;
        }
        // The state is stored before the refresh is queued, so the refresh reads the new choice.
        cache.put(player, state);
        onMain(() -> {
            // The player may quit before the task runs, so they are looked up again on the primary
            // thread.
            Player online = plugin.getServer().getPlayer(player);
            if (online != null) {
                refresh(online);
            }
        });
    }

    private void refreshAll() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            refresh(player);
        }
    }

    /** Refreshes all players on the primary thread while the service runs. */
    private void refreshAllLater() {
        // Nothing is queued while the plugin is disabled or the service is stopped.
        if (plugin.isEnabled() && ticker != null) {
            onMain(this::refreshAll);
        }
    }

    private void validate() {
        List<String> problems = new ArrayList<>();
        // Problems are collected as config paths, such as "cosmetics.<id>.icon", so each log line
        // points at the faulty entry.
        for (Cosmetic cosmetic : catalog.all()) {
            cosmetic.particles()
                    .flatMap(spawner::problem)
                    .ifPresent(problem -> problems.add("cosmetics." + cosmetic.id() + ": " + problem));
            cosmetic.hat()
                    .filter(hat -> material(hat.material(), null) == null)
                    .ifPresent(hat -> problems.add(
                            "cosmetics." + cosmetic.id() + ".item '" + hat.material() + "' is no item"));
            if (!cosmetic.icon().isEmpty() && material(cosmetic.icon(), null) == null) {
                problems.add("cosmetics." + cosmetic.id() + ".icon '" + cosmetic.icon() + "' is no item");
            }
        }
        // Every category needs a valid icon and pane.
        for (CosmeticCategory category : catalog.categories()) {
            // Each category is checked for a valid icon and a valid pane.
            if (material(category.icon(), null) == null) {
                problems.add("categories." + category.slot().id() + ".icon '"
                        + category.icon() + "' is no item");
            }
            if (material(category.pane(), null) == null) {
                problems.add("categories." + category.slot().id() + ".pane '"
                        + category.pane() + "' is no item");
            }
        }
        problems.forEach(problem -> plugin.getLogger().warning("cosmetics.yml: " + problem));
    }

    private CosmeticSettings loadSettings() {
        Path file = plugin.getDataFolder().toPath().resolve("cosmetics.yml");
        // The loader receives the configured currency ids and whether the economy system is on.
        // The problems it reports are logged here instead of failing the start.
        CosmeticSettings loaded = CosmeticSettings.load(
                file,
                config.currencies().stream().map(Currency::id).toList(),
                config.systemEnabled("economy"));
        loaded.problems().forEach(problem ->
                plugin.getLogger().warning("cosmetics.yml: " + problem));
        return loaded;
    }

    /**
     * The server group: the one from the server directory, else "lobby"
     * when {@link #LOBBY_PLUGIN} is installed, else "default".
     */
    private String group() {
        // The directory entry for this server id wins. Without one, an installed lobby plugin
        // makes this "lobby", and otherwise "default".
        return directory.byName(config.serverId()).map(NetworkServer::group)
                .orElseGet(() -> plugin.getServer().getPluginManager().getPlugin(LOBBY_PLUGIN) != null
                        ? "lobby" : "default");
    }

    private String name(UUID player) {
        // The cached profile name comes first, then the online name. A player who is neither gets
        // an empty name.
        return profiles.getCached(player)
                .map(PlayerProfile::getName)
                .orElseGet(() -> Optional.ofNullable(plugin.getServer().getPlayer(player))
                        .map(Player::getName).orElse(""));
    }

    private ActiveSlots activeSlots() {
        // Read once, so the check and the return use the same object.
        ActiveSlots current = active;
        if (current == null) {
            throw new IllegalStateException("cosmetics are not started");
        }
        return current;
    }

    private CosmeticActions actions() {
        CosmeticActions current = actions;
        if (current == null) {
            throw new IllegalStateException("cosmetics are not started");
        }
        return current;
    }

    private static String key(String id) {
        // Ids are compared stripped and lower-cased. For example, " Red_Hat " becomes "red_hat",
        // and null becomes "".
        return id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
    }

    /**
     * Runs the task on the primary thread: directly when already there,
     * else scheduled. A task the scheduler rejects is skipped.
     */
    private void onMain(Runnable task) {
        // On the primary thread the task runs inline, so the caller's order of steps is kept.
        if (plugin.getServer().isPrimaryThread()) {
            task.run();
            return;
        }
        try {
            plugin.getServer().getScheduler().runTask(plugin, task);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.FINE,
                    "Skipped a cosmetics task while the plugin is stopping", e);
        }
    }

    /**
     * Starts the future-returning task on the primary thread and passes
     * its outcome on. A task the scheduler rejects completes the result
     * exceptionally.
     */
    private <T> CompletableFuture<T> onMainFuture(Supplier<CompletableFuture<T>> task) {
        // A separate future is returned, so the caller gets a future even when the task never
        // starts.
        CompletableFuture<T> result = new CompletableFuture<>();
        Runnable run = () -> {
            try {
                task.get().whenComplete((value, error) -> {
                    if (error != null) {
                        result.completeExceptionally(error);
                    } else {
                        result.complete(value);
                    }
                });
            } catch (RuntimeException failure) {
                // A task that throws before returning its future, for example through actions()
                // before start, fails the result instead of throwing at the caller.
                result.completeExceptionally(failure);
            }
        };
        if (plugin.getServer().isPrimaryThread()) {
            run.run();
        } else {
            try {
                plugin.getServer().getScheduler().runTask(plugin, run);
            } catch (RuntimeException e) {
                // When the scheduler refuses the task, the caller's future fails with that
                // exception instead of never completing.
                result.completeExceptionally(e);
            }
        }
        return result;
    }
}
