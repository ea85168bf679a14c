/* Stand-in for Bukkit's Block: one block position of a world and its material. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Material getType();
    void setType(Material type);
    boolean isEmpty();
    boolean isPassable();
    Block getRelative(int dx, int dy, int dz);
    Block getRelative(BlockFace face);
    BlockState getState();
    /** Breaks the block as if with the tool: it becomes air and drops itself (no drops for air). */
    boolean breakNaturally(org.bukkit.inventory.ItemStack tool, boolean triggerEffect, boolean dropExperience);
}
