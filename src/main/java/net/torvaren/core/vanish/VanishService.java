/*
 * Keeps the runtime set of vanished players, with the level each had when they vanished, and
 * drives everything that depends on it. That covers per-viewer hiding, the collision, sound, sleep
 * and spawning flags, the configured perks, the profile flag, the moderation-channel message and
 * the VanishChangedEvent. vanish() and reveal() are the full transitions. restoreSilently(),
 * announce() and forget() split the same work into separate steps, and remembered() reads back
 * what remember() wrote. grantedFlight and fallGrace track only flight this service itself handed
 * out, so reveal and forget never take away flight allowed for another reason.
 */
package net.torvaren.core.vanish;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.torvaren.api.event.EventBus;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.vanish.VanishChangedEvent;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.config.VanishSettings;
import net.torvaren.core.moderation.ModerationChannel;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Verwaltet verschwundene Spieler: blendet sie vor Betrachtern ohne Sichtrecht
 * aus, gewährt die konfigurierten Vanish-Vorteile und merkt den Zustand im Profil.
 */
@Singleton
public final class VanishService {

    /**
     * This class never checks this permission itself; it evaluates only SEE and the level
     * permissions.
     */
    public static final String USE = "torvaren.vanish.use";
    /** Recht, andere Spieler verschwinden zu lassen. */
    public static final String OTHERS = "torvaren.vanish.others";
    /**
     * Holding this permission is passed to VanishRules.canSee as the viewer's see right; the
     * outcome also depends on the stored level and the viewer's own level.
     */
    public static final String SEE = "torvaren.vanish.see";
    /** Einstellungsschlüssel: war beim letzten Verlassen versteckt. */
    public static final String SETTING = "vanished";

    /** Gnadenfrist nach dem Enttauchen, in der Fallschaden entfällt. */
    private static final long FALL_GRACE_MILLIS = 15_000;

    private final TorvarenCorePlugin plugin;
    private final ProfileService profiles;
    private final ModerationChannel channel;
    private final VanishSettings settings;
    private final VanishMobs mobs;
    private final EventBus events;

    /**
     * Maps a player UUID to the level that level() computed at the moment of vanishing; the key's
     * presence alone means vanished. The level is not recomputed later, so permission changes
     * after vanishing do not reach canSee until the player vanishes again.
     */
    private final Map<UUID, Integer> vanished = new ConcurrentHashMap<>();
    /** Von UNS gewährter Flug — nie genommen, was ein anderer Grund gab. */
    private final Set<UUID> grantedFlight = ConcurrentHashMap.newKeySet();
    /** UUID → Ablaufzeit der Enttauch-Gnadenfrist. */
    private final Map<UUID, Long> fallGrace = new ConcurrentHashMap<>();

    @Inject
    public VanishService(final TorvarenCorePlugin plugin, final ProfileService profiles,
                         final ModerationChannel channel, final VanishSettings settings,
                         final VanishMobs mobs, final EventBus events) {
        this.plugin = plugin;
        this.events = events;
        this.profiles = profiles;
        this.channel = channel;
        this.settings = settings;
        this.mobs = mobs;
    }

    public VanishSettings settings() {
        return settings;
    }

    public boolean vanished(final Player player) {
        return vanished.containsKey(player.getUniqueId());
    }

    public boolean vanished(final UUID player) {
        return vanished.containsKey(player);
    }

    public Set<UUID> vanishedIds() {
        // Returns an immutable snapshot, so later vanish or reveal calls do not change a set a
        // caller already holds.
        return Set.copyOf(vanished.keySet());
    }

    /** Vanish-Stufe des Spielers (null, wenn nicht verschwunden). */
    public Integer vanishedLevel(final UUID player) {
        return vanished.get(player);
    }

    /** Darf {@code viewer} {@code target} sehen? */
    public boolean canSee(final Player viewer, final Player target) {
        // This is null for visible targets, which short-circuits the check before any permission
        // lookup.
        final Integer level = vanished.get(target.getUniqueId());
        final boolean self = viewer.getUniqueId().equals(target.getUniqueId());
        // A player always sees themselves; otherwise the rule gets the target's stored level plus
        // the viewer's SEE permission and current level.
        return level == null || self
                || VanishRules.canSee(false, level, viewer.hasPermission(SEE), level(viewer));
    }

    public int visibleCount(final Player viewer) {
        int count = 0;
        for (final Player player : plugin.getServer().getOnlinePlayers()) {
            // With no viewer, the result counts all players who are not vanished, e.g. 10 online
            // with 2 vanished gives 8.
            final boolean visible = viewer == null ? !vanished(player) : canSee(viewer, player);
            if (visible) {
                count++;
            }
        }
        return count;
    }

    /** Lässt einen Spieler verschwinden und meldet es über den Moderationskanal. */
    public boolean vanish(final Player player, final VanishChangedEvent.Cause cause) {
        // A second vanish is a no-op returning false, so the channel message, profile write and
        // event fire once per transition.
        if (vanished(player)) {
            return false;
        }
        final int level = level(player);
        // The entry must exist before the loop, because canSee treats a player without an entry as
        // visible and would hide them from nobody.
        vanished.put(player.getUniqueId(), level);
        for (final Player viewer : plugin.getServer().getOnlinePlayers()) {
            // Viewers allowed to see the player, including the player themselves, keep seeing
            // them.
            if (!canSee(viewer, player)) {
                viewer.hidePlayer(plugin, player);
            }
        }
        player.setCollidable(false); // unsichtbar und nicht mehr anstoßbar
        player.setSilent(true);
        player.setSleepingIgnored(true);
        player.setAffectsSpawning(false); // beeinflusst kein Mob-Spawning mehr
        // false means this is not a rejoin, so flight is allowed but the player is never switched
        // into flying here.
        applyPerks(player, false);
        // Persists the flag in the profile so remembered() can report it on a later join.
        remember(player, true);
        channel.sendVanish(player, true, level);
        events.publish(new VanishChangedEvent(player.getUniqueId(), true, level, cause));
        return true;
    }

    /** Holt einen Verschwundenen zurück ins Rampenlicht. */
    public boolean reveal(final Player player, final VanishChangedEvent.Cause cause) {
        // The removal doubles as the check: a player not in the map returns false with no side
        // effects.
        if (vanished.remove(player.getUniqueId()) == null) {
            return false;
        }
        for (final Player viewer : plugin.getServer().getOnlinePlayers()) {
            // Shows the player to every viewer unconditionally, since after the removal no viewer
            // is restricted any more.
            viewer.showPlayer(plugin, player);
        }
        player.setCollidable(true);
        player.setSilent(false);
        player.setSleepingIgnored(false);
        player.setAffectsSpawning(true);
        // Runs after the map removal; dropPerks takes back only flight this service granted and
        // may start the fall grace.
        dropPerks(player);
        // Mobs are released only once no vanished player remains; while others are still vanished
        // they stay calmed.
        if (vanished.isEmpty()) {
            mobs.release(); // letzter Verschwundener weg → Mobs freigeben
        }
        remember(player, false);
        // Level 0 is sent and published for a reveal, as the player no longer has a vanish level.
        channel.sendVanish(player, false, 0);
        events.publish(new VanishChangedEvent(player.getUniqueId(), false, 0, cause));
        return true;
    }

    /** Blendet alle Verschwundenen aus, die {@code viewer} nicht sehen darf. */
    public void hideVanishedFrom(final Player viewer) {
        for (final Player player : plugin.getServer().getOnlinePlayers()) {
            // canSee returns true for every non-vanished player, so only vanished players this
            // viewer may not see get hidden.
            if (!canSee(viewer, player)) {
                viewer.hidePlayer(plugin, player);
            }
        }
    }

    /** Ob das gecachte Profil den Vanish-Zustand gemerkt hat. */
    public boolean remembered(final Player player) {
        // Reads only the cached profile; with no cached profile, or no key, the result is false,
        // because Boolean.parseBoolean yields false for a missing value.
        return profiles.getCached(player.getUniqueId())
                .map(profile -> Boolean.parseBoolean(profile.getSettings().get(SETTING)))
                .orElse(false);
    }

    /** Stellt den Vanish wieder her — ohne Kanalmeldung und ohne Speichern im Profil. */
    void restoreSilently(final Player player) {
        // Unlike vanish(), there is no already-vanished check, so a repeated call overwrites the
        // stored level and publishes a second event.
        final int level = level(player);
        vanished.put(player.getUniqueId(), level);
        for (final Player viewer : plugin.getServer().getOnlinePlayers()) {
            if (!canSee(viewer, player)) {
                viewer.hidePlayer(plugin, player);
            }
        }
        player.setCollidable(false);
        player.setSilent(true);
        player.setSleepingIgnored(true);
        player.setAffectsSpawning(false);
        // true marks a rejoin, so a player standing over a passable block is set flying instead of
        // falling.
        applyPerks(player, true);
        // Publishes with cause JOIN but sends nothing to the channel and writes nothing to the
        // profile; announce() sends the channel message separately.
        events.publish(new VanishChangedEvent(player.getUniqueId(), true, level,
                VanishChangedEvent.Cause.JOIN));
    }

    /** Meldet den Vanish des Spielers über den Moderationskanal. */
    void announce(final Player player) {
        // The level is recomputed from current permissions and can differ from the one stored in
        // the map.
        channel.sendVanish(player, true, level(player));
    }

    /** Vergisst den Laufzeitzustand des Spielers; der im Profil gemerkte Zustand bleibt. */
    void forget(final Player player) {
        // Flight is withdrawn only when the player was vanished, the flight was granted here, and
        // the mode is survival or adventure. Because of the && chain, grantedFlight is not touched
        // for a player who was not vanished.
        if (vanished.remove(player.getUniqueId()) != null && grantedFlight.remove(player.getUniqueId())
                && survivalLike(player)) {
            player.setFlying(false);
            player.setAllowFlight(false);
        }
        // Any pending fall grace is dropped, so it cannot carry over into the player's next
        // session.
        fallGrace.remove(player.getUniqueId());
        if (vanished.isEmpty()) {
            mobs.release();
        }
    }

    /** Beruhigt Mobs gegenüber allen Verschwundenen; gibt sie frei, wenn niemand verschwunden ist. */
    void calmMobs() {
        // With mobsIgnore disabled this does nothing, not even a release.
        if (!settings.mobsIgnore()) {
            return;
        }
        if (vanished.isEmpty()) {
            mobs.release();
            return;
        }
        for (final Player player : plugin.getServer().getOnlinePlayers()) {
            if (vanished(player)) {
                // Re-applies calming to every vanished online player, passing this service along.
                mobs.calm(player, this);
            }
        }
    }

    /** Gewährt einem Verschwundenen Flug, sofern er ihn nicht schon hat. */
    void grantFlight(final Player player) {
        // Skipped when flight is already allowed, so flight from another source is never recorded
        // in grantedFlight and never removed by this service.
        if (settings.flight() && vanished(player) && !player.getAllowFlight()) {
            player.setAllowFlight(true);
            grantedFlight.add(player.getUniqueId());
        }
    }

    /** Gibt den Flug aus unserer Verwaltung frei — beim Enttauchen wird er dann nicht entzogen. */
    public void releaseFlight(final Player player) {
        // After this, dropPerks and forget find no grant and leave allowFlight as it is.
        grantedFlight.remove(player.getUniqueId());
    }

    /** Verbraucht die Enttauch-Gnadenfrist; {@code true}, wenn sie noch lief. */
    boolean consumeFallGrace(final Player player) {
        // The entry is removed whether or not it has expired, so the grace covers at most one
        // fall. For example, after a reveal at t a fall at t+10000 ms returns true, and a second
        // fall returns false.
        final Long until = fallGrace.remove(player.getUniqueId());
        return until != null && until > System.currentTimeMillis();
    }

    /**
     * Shared by vanish() and restoreSilently(); the rejoin flag only decides whether the player is
     * put into flying.
     */
    private void applyPerks(final Player player, final boolean rejoin) {
        if (settings.flight() && !player.getAllowFlight()) {
            player.setAllowFlight(true);
            grantedFlight.add(player.getUniqueId());
            // Tests the block 0.2 below the feet; clone() keeps subtract from modifying the
            // Location returned by getLocation().
            if (rejoin && player.getLocation().clone().subtract(0, 0.2, 0).getBlock().isPassable()) {
                player.setFlying(true); // kein Boden unter den Füßen: weiterschweben statt fallen
            }
        }
        if (settings.invincible()) {
            // Only clears current burning; nothing in this class prevents later damage.
            player.setFireTicks(0);
        }
        if (settings.mobsIgnore()) {
            mobs.calm(player, this);
        }
    }

    private void dropPerks(final Player player) {
        // The grant marker is removed first, so in creative or spectator mode the service forgets
        // its grant while leaving flight untouched.
        final boolean granted = grantedFlight.remove(player.getUniqueId());
        if (!survivalLike(player)) {
            return; // nur Überleben/Abenteuer verlieren Flug
        }
        // Flying, or standing above a passable block, opens a 15 s window in which
        // consumeFallGrace reports true.
        if (player.isFlying() || player.getLocation().clone().subtract(0, 0.2, 0).getBlock().isPassable()) {
            fallGrace.put(player.getUniqueId(), System.currentTimeMillis() + FALL_GRACE_MILLIS);
        }
        if (settings.flight()) {
            // Flying is stopped only when the flight perk is enabled.
            player.setFlying(false);
        }
        if (granted) { // nur selbst gewährten Flug entziehen
            player.setAllowFlight(false);
        }
        // Resets the accumulated fall distance so a fall begun while vanished does not count after
        // the reveal.
        player.setFallDistance(0);
    }

    private static boolean survivalLike(final Player player) {
        // Creative and spectator are excluded, so flight in those modes is never touched by
        // dropPerks or forget.
        return player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE;
    }

    /** Ob überhaupt irgendjemand verschwunden ist. */
    boolean any() {
        return !vanished.isEmpty();
    }

    /** Vanish-Stufe aus den gewährten {@code torvaren.vanish.level.}-Rechten. */
    static int level(final Player player) {
        // Collects only granted permissions (value true) with the level prefix; turning them into
        // a number is left to VanishRules.level.
        final List<String> granted = new ArrayList<>();
        for (final PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (info.getValue() && info.getPermission().startsWith("torvaren.vanish.level.")) {
                granted.add(info.getPermission());
            }
        }
        return VanishRules.level(granted);
    }

    private void remember(final Player player, final boolean state) {
        // On false the key is removed rather than set to "false"; remembered() reads a missing key
        // as false.
        profiles.modify(player.getUniqueId(), profile -> {
            if (state) {
                profile.getSettings().put(SETTING, "true");
            } else {
                profile.getSettings().remove(SETTING);
            }
        });
    }

}
