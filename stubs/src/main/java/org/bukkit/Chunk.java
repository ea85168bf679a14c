/* Stand-in for Bukkit's Chunk: a 16x16 column of a world (only named by the entity load/unload events). */
package org.bukkit;

public interface Chunk {
}
