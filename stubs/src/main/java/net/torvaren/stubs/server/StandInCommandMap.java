/* Part of the stand-in Paper server: the CommandMap (labels, aliases, fallback-prefixed labels) and command dispatch. */
package net.torvaren.stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

final class StandInCommandMap implements CommandMap {
    private final StandInServer server;
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    StandInCommandMap(StandInServer server) { this.server = server; }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).strip();
        String label = command.getName().toLowerCase(Locale.ROOT).strip();
        boolean registered = register(label, command, false, prefix);
        List<String> aliases = new ArrayList<>(command.getAliases());
        aliases.removeIf(alias -> !register(alias.toLowerCase(Locale.ROOT), command, true, prefix));
        if (!registered) command.setLabel(prefix + ":" + label);
        command.register(this);
        return registered;
    }

    private boolean register(String label, Command command, boolean alias, String prefix) {
        known.put(prefix + ":" + label, command);
        if (alias && known.containsKey(label)) return false;
        Command existing = known.get(label);
        if (existing != null && existing.getLabel().equals(label)) return false;
        if (!alias) command.setLabel(label);
        known.put(label, command);
        return true;
    }

    @Override
    public void registerAll(String fallbackPrefix, List<Command> commands) {
        for (Command command : commands) register(fallbackPrefix, command);
    }

    @Override
    public Command getCommand(String name) { return known.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public Map<String, Command> getKnownCommands() { return known; }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        if (parts.length == 0 || parts[0].isEmpty()) return false;
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command command = getCommand(label);
        if (command == null) return false;
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            command.execute(sender, label, args);
        } catch (Throwable t) {
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
            server.logger().log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + command, t);
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            String prefix = commandLine.toLowerCase(Locale.ROOT);
            return known.entrySet().stream().filter(e -> e.getKey().startsWith(prefix) && e.getValue().testPermissionSilent(sender))
                    .map(e -> "/" + e.getKey()).sorted().toList();
        }
        Command command = getCommand(commandLine.substring(0, space));
        if (command == null || !command.testPermissionSilent(sender)) return null;
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        return command.tabComplete(sender, commandLine.substring(0, space), args);
    }
}
