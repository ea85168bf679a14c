/*
 * Turns a cosmetic's particle setting into an EffectRun and hands it to an EffectScheduler that
 * ticks through a repeating Bukkit task. Effect kinds are looked up in the built-in map first,
 * then in the registered map. An unknown kind falls back to the built-in particles kind and is
 * warned about once. Limits given to the constructor or to configure go to the ParticleBudget, the
 * scheduler and EffectEntities. Running effects call back through the accessors for server,
 * spawner, budget, entities, range and shapes, and report errors through failed.
 */
package net.torvaren.core.cosmetics;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.logging.Level;

import net.torvaren.api.cosmetics.Cosmetic;
import net.torvaren.api.cosmetics.CosmeticEffectKind;
import net.torvaren.api.cosmetics.CosmeticFrame;
import net.torvaren.api.cosmetics.CosmeticParticles;
import net.torvaren.api.cosmetics.CosmeticPoint;
import net.torvaren.api.event.Subscription;
import net.torvaren.shared.cosmetics.EffectScheduler;
import net.torvaren.shared.cosmetics.ParticleBudget;
import net.torvaren.shared.cosmetics.TickClock;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Turns a cosmetic's effect setting into a running one. Holds the scheduler, the particle and
 * sound spawner, the fake entities, the effect kinds and the particle budget that running
 * effects share.
 */
final class PaperEffects {

    private final Plugin plugin;
    private final ParticleSpawner spawner;
    private final Function<CosmeticFrame, List<CosmeticPoint>> shapes;
    private final DoubleSupplier range;
    private final ParticleBudget budget;
    private final EffectEntities entities;
    private final EffectScheduler scheduler;
    /**
     * The built-in kinds, created once from the spawner. register refuses their names.
     */
    private final Map<String, CosmeticEffectKind> builtIn;
    private final Map<String, CosmeticEffectKind> registered = new ConcurrentHashMap<>();
    /**
     * Keys are prefixed with kind: or failed:, so each message is logged once per kind name until
     * register clears it.
     */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();
    /**
     * Ids start at 1 and grow by one on every play call that reaches the scheduler, even when the
     * scheduler refuses the run.
     */
    private long nextId = 1;

    PaperEffects(
            Plugin plugin,
            ParticleSpawner spawner,
            Function<CosmeticFrame, List<CosmeticPoint>> shapes,
            DoubleSupplier range,
            int maxParticles,
            int maxEffects,
            int maxEntities) {
        this.plugin = plugin;
        this.spawner = spawner;
        this.shapes = shapes;
        this.range = range;
        // The budget measures time in server ticks, read from the current tick counter.
        this.budget = new ParticleBudget(maxParticles,
                () -> plugin.getServer().getCurrentTick());
        // At least one entity is always allowed; a limit of 0 becomes 1.
        this.entities = new EffectEntities(plugin, Math.max(1, maxEntities));
        this.scheduler = new EffectScheduler(clock(plugin), maxEffects);
        this.builtIn = BuiltInEffects.kinds(spawner);
    }

    /** Ticks the effect loop once per server tick. A disabled plugin schedules nothing. */
    static TickClock clock(Plugin plugin) {
        // Starting a task runs it every tick after a one-tick delay and returns its cancel method
        // as the stop handle.
        return task -> {
            // Bukkit refuses to schedule tasks for a disabled plugin, so a do-nothing stop handle
            // is returned instead.
            if (!plugin.isEnabled()) {
                return () -> {};
            }
            BukkitTask started = plugin.getServer().getScheduler()
                    .runTaskTimer(plugin, task, 1L, 1L);
            return started::cancel;
        };
    }

    /** Applies the effect limits. */
    void configure(int maxParticles, int maxEffects, int maxEntities) {
        budget.max(maxParticles);
        scheduler.maxRunning(maxEffects);
        // The same floor of one entity as in the constructor.
        entities.max(Math.max(1, maxEntities));
    }

    /**
     * Starts the effect a cosmetic asks for. An unknown kind is warned about once and drawn as
     * plain particles instead.
     */
    boolean play(UUID player, Cosmetic cosmetic, Location at, boolean follow, boolean preview, List<Player> viewers) {
        CosmeticParticles look = cosmetic.particles().orElse(null);
        // Nothing starts, and false is returned, when the cosmetic has no particle setting, the
        // location has no world, or there are no viewers.
        if (look == null || at.getWorld() == null || viewers.isEmpty()) {
            return false;
        }
        String kindId = look.kind();
        CosmeticEffectKind kind = kind(kindId);
        if (kind == null) {
            // Set.add is true only the first time, which keeps the warning to one per unknown
            // name.
            if (warned.add("kind:" + kindId)) {
                plugin.getLogger().warning("The cosmetic effect kind " + kindId
                        + " is unknown, drawing particles instead. Built in: "
                        + String.join(", ", BuiltInEffects.NAMES));
            }
            // The fallback is looked up by the name particles in the built-in map.
            kindId = "particles";
            kind = builtIn.get(kindId);
        }
        // This uses the same rule as duration(look), but applies it to the possibly replaced
        // kindId, so a fallback follows the built-in rules for particles.
        int duration = registered.containsKey(kindId) ? look.duration()
                : BuiltInEffects.duration(kindId, look.duration());
        long id = nextId++;
        // The scheduler's answer is returned directly, so false can also mean it refused the run.
        return scheduler.play(new EffectRun(this, id, player, cosmetic, look, kindId, kind, at, follow, preview, viewers, duration));
    }

    /** Stops the non-preview effects of one player. */
    int stop(UUID player) {
        // Previews are left running, so previews shown to other viewers are not cut off. The
        // number of cancelled runs is returned.
        return scheduler.cancel(run -> run instanceof EffectRun effect
                && effect.owner(player) && !effect.preview());
    }

    /** Stops the preview effects one viewer saw. */
    int stopPreviews(UUID viewer) {
        // Cancels every run where this viewer was previewing, whoever owns the cosmetic.
        return scheduler.cancel(run -> run instanceof EffectRun effect && effect.previewing(viewer));
    }

    /** Stops all effects and takes away the fake entities. */
    void stop() {
        scheduler.stop();
        entities.clear();
    }

    /**
     * The duration of this setting. A registered kind keeps the duration of the setting, built-in
     * kinds let their own rules decide.
     */
    int duration(CosmeticParticles look) {
        // This must match the duration rule in play, so that callers and running effects agree on
        // how long a setting lasts.
        return registered.containsKey(look.kind()) ? look.duration()
                : BuiltInEffects.duration(look.kind(), look.duration());
    }

    /** Number of running effects. */
    int running() {
        return scheduler.running();
    }

    /** Whether this kind name is built in or registered. */
    boolean known(String kind) {
        return kind(kind) != null;
    }

    /** Registers an effect kind; the subscription removes it again and stops its effects. */
    Subscription register(String id, CosmeticEffectKind kind) {
        // The name is stripped and lower-cased before it is checked, so " Spiral " registers as
        // spiral.
        String key = id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
        if (!CosmeticParticles.KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("'" + id + "' is no effect kind name");
        }
        if (builtIn.containsKey(key)) {
            throw new IllegalArgumentException("the effect kind " + key + " is built in");
        }
        Objects.requireNonNull(kind, "kind");
        // putIfAbsent checks and inserts in one step, so two registrations of the same name cannot
        // both succeed.
        if (registered.putIfAbsent(key, kind) != null) {
            throw new IllegalArgumentException("the effect kind " + key + " is already registered");
        }
        // Old warnings are cleared so that a later unknown-kind or failure message for this name
        // is logged again.
        warned.remove("kind:" + key);
        warned.remove("failed:" + key);
        return () -> {
            // Removal only happens while this same kind instance is still mapped, so calling the
            // subscription twice, or after a new registration, does nothing. Runs are cancelled by
            // identity of their kind.
            if (registered.remove(key, kind)) {
                scheduler.cancel(run -> run instanceof EffectRun effect
                        && effect.kind() == kind);
            }
        };
    }

    /** Logs once that a kind failed. */
    void failed(String kind, Throwable error) {
        // The first failure of a kind is logged with its stack trace; later failures are silent.
        if (warned.add("failed:" + kind)) {
            plugin.getLogger().log(Level.WARNING,
                    "The cosmetic effect kind " + kind + " failed and was stopped", error);
        }
    }

    Server server() {
        return plugin.getServer();
    }

    ParticleSpawner spawner() {
        return spawner;
    }

    ParticleBudget budget() {
        return budget;
    }

    EffectEntities entities() {
        return entities;
    }

    double range() {
        // Read fresh on each call, so changes to the range supplier take effect while effects are
        // running.
        return range.getAsDouble();
    }

    List<CosmeticPoint> points(CosmeticFrame frame) {
        return shapes.apply(frame);
    }

    private CosmeticEffectKind kind(String id) {
        // Built-in names cannot be registered, so checking the built-in map first never hides a
        // registered kind.
        CosmeticEffectKind found = builtIn.get(id);
        return found != null ? found : registered.get(id);
    }
}
