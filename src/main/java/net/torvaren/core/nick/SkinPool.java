/*
 * Chooses the skin key a new nick wears according to the configured mode. In pool mode, start
 * submits a background task that walks the configured names, loads each from NickStore into a
 * concurrent cache, and fetches and saves skins that are missing or stale. stop flips a volatile
 * flag that the task checks between names. chooseSkin, cached and load read the cache from other
 * threads, and load also fills it from the store on demand. Before loading finishes, chooseSkin
 * falls back to the configured names.
 */
package net.torvaren.core.nick;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.random.RandomGenerator;

import net.torvaren.core.TorvarenCorePlugin;

import org.bukkit.Bukkit;

/**
 * Holds the skins {@code /nick} can hand out and picks one according to the
 * configured skin mode.
 *
 * <p>Pool mode loads every configured skin in the background, refreshing the ones
 * that are no longer fresh, and picks one uniformly at random per nick; a name
 * without a skin is only logged and never shows up in the cache.
 */
@Singleton
public final class SkinPool {

    /** Texture property name Paper's profiles use for skins. */
    static final String TEXTURES = "textures";

    /** Pause between two skin lookups while loading the pool. */
    private static final long FETCH_PAUSE_MILLIS = 300L;

    private final TorvarenCorePlugin plugin;
    private final NickSettings settings;
    private final NickStore store;
    private final ExecutorService executor;
    /**
     * Keys are lowercased names. The cache is shared by the loader thread and its callers, hence
     * the concurrent map.
     */
    private final Map<String, NickStore.StoredSkin> skins = new ConcurrentHashMap<>();
    /**
     * Volatile so that the loader thread sees stop().
     */
    private volatile boolean running;

    @Inject
    public SkinPool(TorvarenCorePlugin plugin, NickSettings settings, NickStore store,
                    ExecutorService executor) {
        this.plugin = plugin;
        this.settings = settings;
        this.store = store;
        this.executor = executor;
    }

    /** Loads the pool in the background when pool mode is configured. */
    public void start() {
        // Set before the task is submitted, so the loop does not exit immediately. Other modes, or
        // an empty pool, submit nothing, though the flag is still set.
        running = true;
        if (settings.skins().mode() == NickSettings.SkinMode.POOL
            && !settings.skins().pool().isEmpty()) {
            executor.execute(this::loadAll);
        }
    }

    public void stop() {
        running = false;
    }

    /** Picks the skin key the next nick should wear. */
    public String chooseSkin(RandomGenerator random) {
        return switch (settings.skins().mode()) {
            case OWN -> "#own";
            case DEFAULT -> "#default";
            case POOL -> {
                // Takes a snapshot so that the size used by nextInt and the list indexed match
                // even while the loader keeps adding keys.
                List<String> keys = List.copyOf(skins.keySet());
                // Nothing loaded yet: pick from the configured names instead.
                if (keys.isEmpty()) {
                    // These names may not have a loaded skin yet. The returned key still has to be
                    // resolved later, through load.
                    keys = settings.skins().pool().stream().map(name -> name.toLowerCase(Locale.ROOT)).toList();
                }
                // Picks uniformly. With three keys, nextInt(3) gives an index from 0 to 2. Only an
                // empty configured pool yields "#default".
                yield keys.isEmpty() ? "#default" : keys.get(random.nextInt(keys.size()));
            }
        };
    }

    /** The cached skin for a key, if loaded. */
    public Optional<NickStore.StoredSkin> cached(String key) {
        return Optional.ofNullable(skins.get(key.toLowerCase(Locale.ROOT)));
    }

    /**
     * Resolves a key to the skin — from the pool cache, else the document store —
     * and caches what the store returns.
     */
    public Optional<NickStore.StoredSkin> load(String key) {
        Optional<NickStore.StoredSkin> cached = cached(key);
        if (cached.isPresent()) {
            return cached;
        }
        Optional<NickStore.StoredSkin> stored = store.skin(key);
        // A store hit is cached under the lowercased key. A miss is not cached, so every call for
        // it queries the store again.
        stored.ifPresent(skin -> skins.put(key.toLowerCase(Locale.ROOT), skin));
        return stored;
    }

    /** Skins currently ready to be picked. */
    public int size() {
        return skins.size();
    }

    // ── background loading ───────────────────────────────────────────────

    private void loadAll() {
        // Taken once, so every freshness check in this pass and every new fetched stamp use the
        // start time of the pass.
        long now = System.currentTimeMillis();
        long maxAge = settings.skins().refreshMillis();
        for (String name : settings.skins().pool()) {
            // Checked only between names, so a stop during a fetch lets that name finish first.
            if (!running) {
                return;
            }
            String key = name.toLowerCase(Locale.ROOT);
            try {
                Optional<NickStore.StoredSkin> stored = store.skin(key);
                // Cached even when stale, so the skin can be picked while it is being refreshed.
                stored.ifPresent(skin -> skins.put(key, skin));
                if (stored.isPresent() && stored.get().fresh(now, maxAge)) {
                    // Fresh skins skip both the fetch and the pause. Only names that needed a
                    // lookup cost FETCH_PAUSE_MILLIS.
                    continue;
                }
                Optional<NickStore.StoredSkin> fetched = fetch(name, now);
                if (fetched.isPresent()) {
                    store.saveSkin(fetched.get());
                    skins.put(key, fetched.get());
                } else if (stored.isEmpty()) {
                    plugin.getLogger().warning("Nick skin pool: no skin found for '" + name + "'");
                }
                // A stale skin stays usable when the fetch fails.
                Thread.sleep(FETCH_PAUSE_MILLIS);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag and abandons the pass without the ready message.
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException whatever) {
                // The failure is logged and the loop moves on to the next name without the pause.
                plugin.getLogger().log(Level.WARNING, "Nick skin pool: could not load '" + name + "'", whatever);
            }
        }
        plugin.getLogger().info("Nick skin pool ready with " + skins.size()
            + " of " + settings.skins().pool().size() + " skins");
    }

    private static Optional<NickStore.StoredSkin> fetch(String name, long now) {
        PlayerProfile profile = Bukkit.createProfile(name);
        // complete(true) performs a blocking lookup that includes textures. false means the
        // profile could not be completed, so there is no skin.
        if (!profile.complete(true)) {
            return Optional.empty();
        }
        // Uses the name as the lookup returned it, falling back to the configured name when the
        // profile has none.
        String resolvedName = profile.getName() == null ? name : profile.getName();
        return profile.getProperties().stream()
            .filter(property -> TEXTURES.equals(property.getName()) && property.isSigned())
            .findFirst()
            .map(property -> skin(resolvedName, property, now));
    }

    private static NickStore.StoredSkin skin(String name, ProfileProperty property, long now) {
        return new NickStore.StoredSkin(name, property.getValue(), property.getSignature(), now);
    }
}
