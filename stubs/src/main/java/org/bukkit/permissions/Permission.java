/* Stand-in for Bukkit's Permission: a permission node with its default and children, as plugin.yml declares it. */
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final String name;
    private final String description;
    private PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name) { this(name, "", DEFAULT_PERMISSION, new LinkedHashMap<>()); }

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        // Null children throw here and a null description stays null, while Bukkit treats both as
        // empty.
        this.name = name; this.description = description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        this.children = new LinkedHashMap<>(children);
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public PermissionDefault getDefault() { return defaultValue; }
    public Map<String, Boolean> getChildren() { return children; }
}
