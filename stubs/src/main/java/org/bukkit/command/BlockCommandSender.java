/* Stand-in for Bukkit's BlockCommandSender: a command block (the stand-in server has none). */
package org.bukkit.command;

import org.bukkit.block.Block;

public interface BlockCommandSender extends CommandSender {
    Block getBlock();
}
