/*
 * Answers permission checks for other code. While the registry lists the player as nicked, the
 * answer comes from the fake rank format's perk check, and otherwise from the permission
 * snapshots. The fake format is fetched through its provider at each nicked check, not at
 * construction.
 */
package net.torvaren.core.nick;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import net.torvaren.core.permission.PermissionSnapshots;

import org.bukkit.entity.Player;

/**
 * Perk checks as another plugin sees them: a nicked player answers with
 * the disguise's perks, everyone else with their real permissions.
 */
@Singleton
public final class NickPerks {

    private final NickRegistry registry;
    private final Provider<FakeRankFormat> fake;
    private final PermissionSnapshots snapshots;

    @Inject
    public NickPerks(NickRegistry registry, Provider<FakeRankFormat> fake,
                     PermissionSnapshots snapshots) {
        this.registry = registry;
        this.fake = fake;
        this.snapshots = snapshots;
    }

    /**
     * A player's real permissions are never consulted while the player is nicked, so a perk the
     * disguise lacks reads as absent even if the player truly has it.
     */
    public boolean has(Player player, String permission) {
        return registry.nicked(player.getUniqueId())
                ? fake.get().hasPerk(permission)
                : snapshots.has(player, permission);
    }
}
