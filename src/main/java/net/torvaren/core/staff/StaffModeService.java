/*
 * Combines vanish and a random nick into one staff mode, whose on/off flag is a text setting in
 * the player's profile. enter and leave first write the flag, and the auto-nick state from before,
 * through store. They then switch vanish and nick as the config and the module switches allow,
 * message the player and publish a StaffModeChangedEvent. active reads only the cached profile, so
 * a player whose profile is not cached counts as off. On join a delayed task restores the mode, or
 * ends it when the permission is gone.
 */
package net.torvaren.core.staff;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.torvaren.api.event.EventBus;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.nick.NickService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.staff.StaffModeChangedEvent;
import net.torvaren.api.vanish.VanishChangedEvent;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.core.vanish.VanishService;
import net.torvaren.shared.platform.CoreServices;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Folds the staff tools into one mode a player can switch on and off.
 *
 * <p>The on/off state is one profile setting; this class decides when vanish and nick turn on and off
 * with it.
 */
@Singleton
public final class StaffModeService implements org.bukkit.event.Listener {

    /** Switches the mode on and off. */
    public static final String PERMISSION = "torvaren.staff.mode";

    /** The on/off state in the profile. */
    public static final String SETTING = "staff-mode";

    /** Remembers whether auto-nick was on before the mode. */
    public static final String AUTO_BEFORE = "staff-mode.auto-nick-before";

    /** How long a join waits before staff mode continues, in ticks. */
    private static final long JOIN_DELAY = 30L;

    private final TorvarenCorePlugin plugin;
    private final ProfileService profiles;
    private final LocaleService locale;
    private final VanishService vanish;
    private final NickService nicks;
    /**
     * Asked only by the names "nick" and "vanish"; a part switched on in the config still stays
     * off when this answers false for its module.
     */
    private final net.torvaren.core.ModuleState modules;
    /**
     * Read once, when this service is built, so later edits to the file are not seen by this
     * instance.
     */
    private final StaffModeSettings settings;
    private final EventBus events;

    @Inject
    public StaffModeService(
            final TorvarenCorePlugin plugin,
            final ProfileService profiles,
            final LocaleService locale,
            final VanishService vanish,
            final NickService nicks,
            final net.torvaren.core.ModuleState modules,
            final CoreServices services
    ) {
        this.events = services.events();
        this.plugin = plugin;
        this.profiles = profiles;
        this.locale = locale;
        this.vanish = vanish;
        this.nicks = nicks;
        this.modules = modules;
        // Loading writes missing defaults back to config.yml, and a read or write failure is
        // thrown as UncheckedIOException, so building this service fails with it.
        this.settings = StaffModeSettings.load(plugin.getDataFolder().toPath().resolve("config.yml"));
    }

    /** Whether the player has the mode on. Reads the cache, so it answers straight away. */
    public boolean active(final Player player) {
        // parseBoolean turns anything but "true" (in any case), including a missing key, into
        // false, and a profile that is not cached also reads as false.
        return this.profiles.getCached(player.getUniqueId())
                .map(profile -> Boolean.parseBoolean(profile.getSettings().get(StaffModeService.SETTING)))
                .orElse(false);
    }

    /** Switches the mode the other way. */
    public void toggle(final Player player) {
        if (this.active(player)) this.leave(player); else this.enter(player);
    }

    /** Whether this server turns the nick on with the mode and lets it in at all. */
    public boolean nickEnabled() { return this.settings.nick() && this.modules.enabled("nick"); }

    /** Whether this server turns vanish on with the mode and lets it in at all. */
    public boolean vanishEnabled() { return this.settings.vanish() && this.modules.enabled("vanish"); }

    /**
     * Turns the mode on.
     *
     * <p>Each part only switches on if this server has it and it is not already on.
     *
     * @return whether anything was done
     */
    public boolean enter(final Player player) {
        // Returning early stops a second enter from overwriting AUTO_BEFORE with the true value
        // the mode itself set, which would leave the nick in place after leave.
        if (this.active(player)) return false;
        // Read before setAutoNick(true) below, since afterwards it would always be true; when the
        // nick part is off, false is stored.
        final boolean autoBefore = this.nickEnabled() && this.nicks.autoNick(player.getUniqueId());

        // Written before vanish and nick change, so active() already answers true while they
        // switch.
        this.store(player, settings -> {
            settings.put(StaffModeService.SETTING, "true");
            settings.put(StaffModeService.AUTO_BEFORE, String.valueOf(autoBefore));
        });

        // A player who is already vanished is left as is, but leave reveals any vanished player
        // while the vanish part is on, whether or not the mode vanished them.
        if (this.vanishEnabled() && !this.vanish.vanished(player))
            this.vanish.vanish(player, VanishChangedEvent.Cause.STAFF_MODE);

        if (this.nickEnabled()) {
            this.nicks.setAutoNick(player.getUniqueId(), true);
            // An existing nick is kept; only a player without one gets a random nick.
            if (!this.nicks.isNicked(player.getUniqueId())) this.nicks.nickRandom(player.getUniqueId());
        }

        // The parts named come from this server's settings, not from what this call changed, so
        // vanish is named even for a player who was already vanished.
        this.send(player, "staff-mode.enabled", Placeholder.unparsed("parts", this.parts(player)));
        this.events.publish(new StaffModeChangedEvent(player.getUniqueId(), true, this.nickEnabled(), this.vanishEnabled()));
        return true;
    }

    /**
     * Turns the mode off and gives the player back what it took.
     *
     * @return whether anything was done
     */
    public boolean leave(final Player player) {
        if (!this.active(player)) return false;
        // Read before store removes the key below; a missing key or uncached profile gives false,
        // so leave then turns auto-nick off and drops the nick.
        final boolean autoBefore = this.profiles.getCached(player.getUniqueId())
                .map(profile -> Boolean.parseBoolean(profile.getSettings().get(StaffModeService.AUTO_BEFORE)))
                .orElse(false);

        this.store(player, settings -> {
            settings.remove(StaffModeService.SETTING);
            settings.remove(StaffModeService.AUTO_BEFORE);
        });

        if (this.vanishEnabled() && this.vanish.vanished(player))
            this.vanish.reveal(player, VanishChangedEvent.Cause.STAFF_MODE);

        if (this.nickEnabled()) {
            // A player who had auto-nick before the mode keeps it and their nick.
            this.nicks.setAutoNick(player.getUniqueId(), autoBefore);
            if (!autoBefore && this.nicks.isNicked(player.getUniqueId())) this.nicks.unnick(player.getUniqueId());
        }

        this.send(player, "staff-mode.disabled");
        // Unlike enter, the event always reports both parts as false, whatever this server
        // includes.
        this.events.publish(new StaffModeChangedEvent(player.getUniqueId(), false, false, false));
        return true;
    }

    /**
     * Puts the mode back on a short while after the player joins, and shows on the actionbar that it is
     * still on.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        this.plugin.getServer().getScheduler().runTaskLater(this.plugin, () -> {
            // Runs JOIN_DELAY ticks after the join (30 ticks, 1.5 seconds at 20 ticks per second).
            // A player who quit in the meantime, or whose cached profile does not show the mode,
            // gets nothing.
            if (!player.isOnline() || !this.active(player)) return;

            // A player here without the permission leaves the mode.
            if (!player.hasPermission(StaffModeService.PERMISSION)) {
                // leave clears the stored flag and undoes vanish and nick as usual, so the mode
                // does not come back on later joins.
                this.leave(player);
                return;
            }

            if (this.vanishEnabled() && !this.vanish.vanished(player))
                this.vanish.vanish(player, VanishChangedEvent.Cause.STAFF_MODE);

            // The nick is only reclaimed where nicks are shown on this server.
            if (this.nickEnabled() && !this.nicks.isNicked(player.getUniqueId()) && this.nicks.nicksShownHere())
                this.nicks.nickRandom(player.getUniqueId());

            // Sent whenever the mode is kept, even when this server includes neither part.
            player.sendActionBar(this.locale.render("staff-mode.actionbar", PlayerLocales.of(player, this.profiles)));
        }, StaffModeService.JOIN_DELAY);
    }

    /**
     * Names the parts this server handles, joined with the "and" text, or the "none" text when there are
     * none.
     */
    private String parts(final Player player) {
        // For example, with both parts the text is part-nick, part-and, part-vanish; with only
        // vanish it is part-vanish with no "and"; with neither it is part-none.
        final java.util.Locale target = PlayerLocales.of(player, this.profiles);
        final StringBuilder text = new StringBuilder();
        if (this.nickEnabled()) text.append(this.locale.raw("staff-mode.part-nick", target));
        if (this.vanishEnabled()) {
            if (!text.isEmpty()) text.append(this.locale.raw("staff-mode.part-and", target));
            text.append(this.locale.raw("staff-mode.part-vanish", target));
        }
        return text.isEmpty() ? this.locale.raw("staff-mode.part-none", target) : text.toString();
    }

    /**
     * Writes into the cached profile, for an answer straight away, and through the profile store.
     */
    private void store(final Player player, final Consumer<Map<String, String>> change) {
        // The same change runs twice, once on the cached copy so active() and leave see it at
        // once, and once through modify for the stored profile. It must therefore give the same
        // result when applied again, as put and remove do; an uncached profile only gets the
        // modify.
        this.profiles.getCached(player.getUniqueId()).ifPresent(profile -> change.accept(profile.getSettings()));
        this.profiles.modify(player.getUniqueId(), profile -> change.accept(profile.getSettings()));
    }

    private void send(final Player player, final String key, final TagResolver... resolvers) {
        player.sendMessage(this.locale.render(key, PlayerLocales.of(player, this.profiles), resolvers));
    }
}
