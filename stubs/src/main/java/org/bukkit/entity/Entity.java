/* Stand-in for Bukkit's Entity: anything with a position in a world (see net.torvaren.stubs.server.StandInEntity). */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends PersistentDataHolder {
    UUID getUniqueId();
    EntityType getType();
    String getName();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    void setRotation(float yaw, float pitch);
    void setVelocity(Vector velocity);
    boolean isOnGround();
    boolean isValid();
    boolean isDead();
    void remove();
    void setSilent(boolean silent);
    void setInvulnerable(boolean invulnerable);
    void setPersistent(boolean persistent);
    void setGravity(boolean gravity);
    void setVisibleByDefault(boolean visible);
    boolean isVisibleByDefault();
    void setFireTicks(int ticks);
    void setFreezeTicks(int ticks);
    void setFallDistance(float distance);
    boolean isInsideVehicle();
    boolean leaveVehicle();
    boolean hasMetadata(String key);
}
