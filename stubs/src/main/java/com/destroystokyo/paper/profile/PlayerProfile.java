/* Stand-in for Paper's PlayerProfile: UUID, name and properties (e.g. skin textures) of a player (see net.torvaren.stubs.server.StandInProfile). */
package com.destroystokyo.paper.profile;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

public interface PlayerProfile {
    UUID getId();
    String getName();
    String setName(String name);
    Set<ProfileProperty> getProperties();
    void setProperty(ProfileProperty property);
    void setProperties(Collection<ProfileProperty> properties);
    /** Fills in what is missing; true when name and UUID are then known (the stand-in looks nothing up on a network). */
    boolean complete(boolean textures);
    boolean complete();
}
