/*
 * Lets callers that hold only a UUID use staff mode. Each call looks the player up on this server
 * and answers false when they are not online. Otherwise it hands the online Player to the core
 * StaffModeService. Switching the mode on or off must happen on the main thread, while asking
 * whether it is on has no thread check.
 */
package net.torvaren.core.staff;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.UUID;

import net.torvaren.core.TorvarenCorePlugin;

import org.bukkit.entity.Player;

/**
 * Bridges {@link StaffModeService} to the api interface.
 */
@Singleton
public final class PaperStaffModeService implements net.torvaren.api.staff.StaffModeService {

    private final TorvarenCorePlugin plugin;
    private final StaffModeService staff;

    @Inject
    public PaperStaffModeService(final TorvarenCorePlugin plugin, final StaffModeService staff) {
        this.plugin = plugin;
        this.staff = staff;
    }

    @Override
    public boolean active(final UUID player) {
        // A null or offline UUID counts as not in the mode rather than failing, and this lookup
        // does not go through the thread check in online.
        final Player online = player == null ? null : this.plugin.getServer().getPlayer(player);
        return online != null && this.staff.active(online);
    }

    @Override
    public boolean enter(final UUID player) {
        final Player online = this.online(player);
        // The permission is checked here, before the core enter, so this path never puts a player
        // without it into the mode; leave checks no permission, so the mode can always be left.
        return online != null && online.hasPermission(StaffModeService.PERMISSION) && this.staff.enter(online);
    }

    @Override
    public boolean leave(final UUID player) {
        final Player online = this.online(player);
        return online != null && this.staff.leave(online);
    }

    @Override public boolean nickIncluded() { return this.staff.nickEnabled(); }

    @Override public boolean vanishIncluded() { return this.staff.vanishEnabled(); }

    private Player online(final UUID player) {
        // The thread check runs before the null test, so even a null UUID passed from another
        // thread throws.
        if (!this.plugin.getServer().isPrimaryThread()) throw new IllegalStateException("staff mode must be switched on the main thread");
        return player == null ? null : this.plugin.getServer().getPlayer(player);
    }
}
