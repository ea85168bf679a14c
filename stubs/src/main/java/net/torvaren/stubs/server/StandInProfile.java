/* Part of the stand-in Paper server: a PlayerProfile; complete() fills id or name offline-mode style, with no network (so no textures). */
package net.torvaren.stubs.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public final class StandInProfile implements PlayerProfile {
    private UUID id;
    private String name;
    private final Set<ProfileProperty> properties = new LinkedHashSet<>();

    public StandInProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) throw new IllegalArgumentException("Name and ID cannot both be blank");
        this.id = id;
        this.name = name;
    }

    @Override public UUID getId() { return id; }
    @Override public String getName() { return name; }
    @Override public String setName(String name) { String old = this.name; this.name = name; return old; }
    @Override public synchronized Set<ProfileProperty> getProperties() { return properties; }

    @Override
    public synchronized void setProperty(ProfileProperty property) {
        removeProperty(property.getName());
        properties.add(property);
    }

    @Override
    public synchronized void setProperties(Collection<ProfileProperty> list) {
        for (ProfileProperty property : list) setProperty(property);
    }


    /**
     * No network lookup is made and the textures flag is ignored, while Paper's complete may query
     * the profile service and fetch textures. Here an unknown name gets the offline-mode UUID.
     */
    @Override
    public boolean complete(boolean textures) {
        if (id == null && name != null) {
            OfflinePlayer known = Bukkit.getServer() == null ? null : Bukkit.getServer().getOfflinePlayerIfCached(name);
            id = known != null ? known.getUniqueId() : StandInServer.offlineUuid(name);
            if (known != null && known.getName() != null) name = known.getName();
        } else if (name == null && id != null && Bukkit.getServer() != null) {
            OfflinePlayer known = Bukkit.getServer().getOfflinePlayer(id);
            if (known.getName() != null) name = known.getName();
        }
        return isComplete();
    }

    @Override public boolean complete() { return complete(true); }

    private synchronized boolean removeProperty(String key) { return properties.removeIf(p -> p.getName().equals(key)); }

    private boolean isComplete() { return id != null && name != null && !name.isBlank(); }

    @Override
    public String toString() { return "Profile{" + id + ", " + name + ", properties=" + properties.size() + "}"; }
}
