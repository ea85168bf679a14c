/* Stand-in for Bukkit's Permissible: permission checks of a player or the console. */
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible {
    boolean isOp();
    void setOp(boolean op);
    boolean hasPermission(String node);
    boolean hasPermission(Permission perm);
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
