/* Stand-in for Bukkit's BlockData: the data of a block, here its material. */
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    String getAsString();
    BlockData clone();
}
