/* Stand-in for Bukkit's CommandMap: commands by label (name, aliases and prefix:name). */
package org.bukkit.command;

import java.util.List;
import java.util.Map;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);
    void registerAll(String fallbackPrefix, List<Command> commands);
    Command getCommand(String name);
    /** The live label-to-command map; changes to it change the map. */
    Map<String, Command> getKnownCommands();
    boolean dispatch(CommandSender sender, String commandLine);
    List<String> tabComplete(CommandSender sender, String commandLine);
}
