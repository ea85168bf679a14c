/* Stand-in for Bukkit's EntitiesUnloadEvent: entities of a chunk are unloaded. */
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntitiesUnloadEvent extends Event {
    private final Chunk chunk;
    private final List<Entity> entities;

    public EntitiesUnloadEvent(Chunk chunk, List<Entity> entities) {
        super();
        this.chunk = chunk;
        this.entities = entities;
    }

    public Chunk getChunk() { return chunk; }
    public List<Entity> getEntities() { return entities; }
}
