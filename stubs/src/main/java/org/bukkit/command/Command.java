/* Stand-in for Bukkit's Command: a named command with aliases, permission, description and usage, registered in a CommandMap. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.kyori.adventure.text.Component;

public abstract class Command {
    private final String name;
    private String label;
    private List<String> aliases;
    private String permission;
    protected String description;
    protected String usageMessage;
    private CommandMap commandMap;

    protected Command(String name) { this(name, "", "/" + name, new ArrayList<>()); }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    /** Runs the command; false shows the usage (for plugin commands). */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> names = new ArrayList<>();
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        for (var player : sender.getServer().getOnlinePlayers()) {
            boolean seen = !(sender instanceof org.bukkit.entity.Player viewer) || viewer.canSee(player);
            if (seen && player.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(player.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public String getName() { return name; }
    public String getLabel() { return label; }
    public boolean setLabel(String label) { if (isRegistered()) return false; this.label = label; return true; }
    public List<String> getAliases() { return aliases; }
    /**
     * While registered the new list is dropped, whereas Bukkit keeps it and makes it active once
     * the command is unregistered.
     */
    public Command setAliases(List<String> aliases) { if (!isRegistered()) this.aliases = new ArrayList<>(aliases); return this; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public String getDescription() { return description; }
    public Command setDescription(String description) { this.description = description; return this; }
    public Command setUsage(String usage) { this.usageMessage = usage; return this; }

    /** Whether the sender may run it: no permission set, or any of its ';'-separated nodes held. */
    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String node : permission.split(";")) {
            if (target.hasPermission(node)) return true;
        }
        return false;
    }

    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        // Always sends this one fixed text; Bukkit sends the command's own permission message when
        // one is set.
        target.sendMessage(Component.text("You do not have permission to use this command."));
        return false;
    }

    public boolean register(CommandMap map) {
        if (commandMap != null && commandMap != map) return false;
        this.commandMap = map;
        return true;
    }

    public boolean unregister(CommandMap map) {
        if (commandMap != null && commandMap != map) return false;
        // Clears only the map; Bukkit also switches to the pending label and aliases at this
        // point.
        this.commandMap = null;
        return true;
    }

    public boolean isRegistered() { return commandMap != null; }

    @Override
    public String toString() { return getClass().getName() + "(" + name + ")"; }
}
