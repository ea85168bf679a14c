/* Stand-in for Bukkit's EntitiesLoadEvent: entities of a chunk were loaded. */
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntitiesLoadEvent extends Event {
    private final Chunk chunk;
    private final List<Entity> entities;

    public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) {
        super();
        this.chunk = chunk;
        this.entities = entities;
    }

    public Chunk getChunk() { return chunk; }
    public List<Entity> getEntities() { return entities; }
}
