/*
 * Part of the stand-in Paper server: permission checks of a player or the console. A console grant
 * ("perm" line) wins, then a stand-in's resolver (LuckPerms), then the defaults of the registered
 * permissions (plugin.yml) with their children; an unregistered node needs op.
 */
package net.torvaren.stubs.server;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;

final class Permissions {
    private final StandInServer server;
    private final Permissible owner;
    final Map<String, Boolean> grants = new ConcurrentHashMap<>();

    Permissions(StandInServer server, Permissible owner) { this.server = server; this.owner = owner; }

    private Map<String, Boolean> effective() {
        Map<String, Boolean> result = new LinkedHashMap<>();
        boolean op = owner.isOp();
        for (Permission permission : server.pluginManager().permissions()) {
            if (permission.getDefault().getValue(op)) apply(result, permission.getName(), true, 0);
        }
        grants.forEach((node, value) -> apply(result, node, value, 0));
        return result;
    }

    private void apply(Map<String, Boolean> result, String node, boolean value, int depth) {
        String key = node.toLowerCase(Locale.ROOT);
        result.put(key, value);
        Permission permission = server.getPluginManager().getPermission(key);
        if (permission == null || depth > 32) return;
        permission.getChildren().forEach((child, childValue) -> apply(result, child, childValue == value, depth + 1));
    }

    boolean has(String node) {
        String key = node.toLowerCase(Locale.ROOT);
        Boolean granted = grants.get(key);
        if (granted != null) return granted;
        if (owner instanceof Player player) {
            Boolean resolved = server.resolvePermission(player, key);
            if (resolved != null) return resolved;
        }
        Boolean value = effective().get(key);
        if (value != null) return value;
        Permission permission = server.getPluginManager().getPermission(key);
        return permission != null ? permission.getDefault().getValue(owner.isOp()) : Permission.DEFAULT_PERMISSION.getValue(owner.isOp());
    }

    Set<PermissionAttachmentInfo> infos() {
        return effective().entrySet().stream().map(e -> new PermissionAttachmentInfo(e.getKey(), e.getValue()))
                .collect(Collectors.toUnmodifiableSet());
    }
}
