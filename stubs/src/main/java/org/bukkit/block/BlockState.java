/* Stand-in for Bukkit's BlockState: a snapshot of a block (a Container when it holds an inventory). */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface BlockState {
    Block getBlock();
    Material getType();
    Location getLocation();
}
