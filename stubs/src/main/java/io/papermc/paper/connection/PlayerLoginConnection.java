/* Stand-in for Paper's PlayerLoginConnection: a connection in the login phase, with the authenticated profile. */
package io.papermc.paper.connection;

import com.destroystokyo.paper.profile.PlayerProfile;

public interface PlayerLoginConnection extends PlayerConnection {
    PlayerProfile getAuthenticatedProfile();
}
