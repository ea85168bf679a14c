/* Stand-in for Paper's SkullMeta: the profile a player head shows. */
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    PlayerProfile getPlayerProfile();
    void setPlayerProfile(PlayerProfile profile);
    boolean setOwningPlayer(OfflinePlayer owner);
}
