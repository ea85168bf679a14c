/*
 * Wraps an optional LuckPermsNickHook. The constructor creates the hook only when the server
 * reports a plugin named "LuckPerms", and every method checks it for null, returning an empty or
 * permissive answer without it. Group lookups and group permission checks pass straight through to
 * the hook. mayAtLogin combines the hook's answer with Bukkit permission defaults and the player's
 * operator status. The disguise methods are package-private, so only code in this package can
 * apply or remove the disguise.
 */
package net.torvaren.core.nick;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.torvaren.core.TorvarenCorePlugin;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

/**
 * The nick disguise at the permission layer.
 *
 * <p>Soft-dependency discipline: everything LuckPerms lives in
 * {@link LuckPermsNickHook}, only ever created behind a plugin-presence
 * check — without LuckPerms this class degrades to no-ops.
 */
@Singleton
public final class NickPermissions {

    private final LuckPermsNickHook luckPerms;
    private final TorvarenCorePlugin plugin;

    @Inject
    public NickPermissions(TorvarenCorePlugin plugin) {
        this.plugin = plugin;
        // Presence is decided once at construction, so a LuckPerms plugin that appears afterwards
        // is not picked up.
        this.luckPerms = plugin.getServer().getPluginManager().getPlugin("LuckPerms") != null
                ? new LuckPermsNickHook() : null;
    }

    /** @return whether LuckPerms is present. */
    public boolean luckPerms() {
        return luckPerms != null;
    }

    /** The group record for a name, if LuckPerms knows it. */
    public Optional<FakeRankResolver.GroupLook> group(String name) {
        // Null or blank names return empty here and never reach the hook.
        return luckPerms == null || name == null || name.isBlank()
                ? Optional.empty()
                : luckPerms.group(name);
    }

    /** Every group, for choosing a random nick rank. */
    public List<FakeRankResolver.GroupLook> groups() {
        return luckPerms == null ? List.of() : luckPerms.groups();
    }

    /** Does {@code group} itself carry {@code permission}? */
    public boolean groupHas(String group, String permission) {
        return luckPerms != null && group != null && !group.isBlank()
                && luckPerms.groupHas(group, permission);
    }

    /**
     * Whether the player may hold any of {@code permissions} at login.
     * Without LuckPerms this is always true; when LuckPerms has no answer
     * or grants a node, it is true as well. Otherwise each node's default
     * decides, evaluated against the player's operator status.
     */
    public boolean mayAtLogin(UUID player, List<String> permissions) {
        if (luckPerms == null) {
            return true;
        }
        // An empty Optional, meaning LuckPerms gave no answer, counts the same as a grant. Only a
        // definite false falls through to the default check.
        if (luckPerms.hasAny(player, permissions).orElse(true)) {
            return true;
        }
        // Operator status comes from scanning the server's operator list by UUID rather than from
        // a Player object.
        boolean operator = plugin.getServer().getOperators().stream()
                .anyMatch(op -> player.equals(op.getUniqueId()));
        return permissions.stream().anyMatch(node -> grantedByDefault(node, operator));
    }

    private boolean grantedByDefault(String node, boolean operator) {
        Permission permission = plugin.getServer().getPluginManager().getPermission(node);
        // A node with no registered Permission falls back to Bukkit's standard default, so
        // unregistered nodes follow the same rule as registered ones without their own setting.
        PermissionDefault value = permission == null
                ? Permission.DEFAULT_PERMISSION
                : permission.getDefault();
        // With default OP this returns true only for operators, NOT_OP does the reverse, and TRUE
        // or FALSE ignore operator status.
        return value.getValue(operator);
    }

    void disguise(UUID player, String prefix, int priority, String nameColor) {
        if (luckPerms != null) {
            luckPerms.disguise(player, prefix, priority, nameColor);
        }
    }

    void undisguise(UUID player) {
        if (luckPerms != null) {
            luckPerms.undisguise(player);
        }
    }

    void undisguiseAll() {
        if (luckPerms != null) {
            luckPerms.undisguiseAll();
        }
    }
}
