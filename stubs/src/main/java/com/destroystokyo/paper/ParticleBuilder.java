/* Stand-in for Paper's ParticleBuilder: builds one particle draw (count, offset, data, receivers) and sends it. */
package com.destroystokyo.paper;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Paper's builder also has source, allPlayers, color and radius-based receivers setters that this
 * stub lacks.
 */
public class ParticleBuilder implements Cloneable {
    private Particle particle;
    private List<Player> receivers;
    private Location location;
    private int count = 1;
    private double offsetX, offsetY, offsetZ;
    private double extra = 1;
    private Object data;
    private boolean force;

    public ParticleBuilder(Particle particle) { this.particle = particle; }

    public ParticleBuilder count(int count) { this.count = count; return this; }
    public ParticleBuilder offset(double x, double y, double z) { offsetX = x; offsetY = y; offsetZ = z; return this; }
    public ParticleBuilder extra(double extra) { this.extra = extra; return this; }
    public ParticleBuilder force(boolean force) { this.force = force; return this; }
    public ParticleBuilder receivers(List<Player> receivers) { this.receivers = receivers == null ? null : new ArrayList<>(receivers); return this; }
    public ParticleBuilder location(Location location) { this.location = location.clone(); return this; }
    public ParticleBuilder location(World world, double x, double y, double z) { this.location = new Location(world, x, y, z); return this; }
    public <T> ParticleBuilder data(T data) { this.data = data; return this; }

    public Particle particle() { return particle; }
    public List<Player> receivers() { return receivers; }
    public Location location() { return location; }
    public int count() { return count; }
    public double extra() { return extra; }
    public Object data() { return data; }
    public boolean force() { return force; }

    /** Sends the particles to the receivers (everyone in the world when none were set). */
    public ParticleBuilder spawn() {
        if (location == null) throw new IllegalStateException("Please specify location for this particle");
        if (data != null && !particle.getDataType().isInstance(data)) {
            throw new IllegalArgumentException("data should be " + particle.getDataType() + " got " + data.getClass());
        }
        // Paper hands the draw to spawnParticle on the location's world; this stub passes the
        // builder to StandInWorld instead.
        net.torvaren.stubs.server.StandInWorld.particlesDrawn(this);
        return this;
    }
}
