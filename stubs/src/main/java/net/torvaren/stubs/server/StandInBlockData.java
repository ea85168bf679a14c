/* Part of the stand-in Paper server: BlockData holding a block material. */
package net.torvaren.stubs.server;

import java.util.Locale;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public final class StandInBlockData implements BlockData {
    private final Material material;

    private StandInBlockData(Material material) { this.material = material; }

    public static BlockData of(Material material) { return new StandInBlockData(material); }

    @Override public String getAsString() { return "minecraft:" + material.name().toLowerCase(Locale.ROOT); }
    @Override public BlockData clone() { return new StandInBlockData(material); }
    @Override public boolean equals(Object o) { return o instanceof StandInBlockData d && d.material == material; }
    @Override public int hashCode() { return material.hashCode(); }
}
