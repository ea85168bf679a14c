/* Stand-in for Paper's PlayerConfigurationConnection: a connection in the configuration phase. */
package io.papermc.paper.connection;

import com.destroystokyo.paper.profile.PlayerProfile;

public interface PlayerConfigurationConnection extends PlayerConnection {
    PlayerProfile getProfile();
}
