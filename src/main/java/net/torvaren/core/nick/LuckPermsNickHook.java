/*
 * Wraps the LuckPerms API for nicking: it reads group looks and permissions, and adds and removes
 * disguise nodes. The API instance is fetched from the provider on every call. Disguise nodes are
 * added to a user's transient data and also recorded per player UUID, so undisguise removes
 * exactly the nodes that disguise added. Disguise always undisguises first, so each player carries
 * at most one disguise from this hook.
 */
package net.torvaren.core.nick;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PrefixNode;

/**
 * The LuckPerms calls underneath nicking. Disguise nodes - a prefix node plus the
 * {@code name-color} meta - are only ever added as transient data, so they are never saved.
 */
final class LuckPermsNickHook {

    /** The meta key holding the name color. */
    private static final String NAME_COLOR_META = "name-color";

    /**
     * Per player, the exact nodes granted by the last disguise; shared between disguise,
     * undisguise and undisguiseAll.
     */
    private final Map<UUID, List<Node>> applied = new ConcurrentHashMap<>();

    /** The cached look of a group, or empty when the group does not exist. */
    Optional<FakeRankResolver.GroupLook> group(String name) {
        // A group that is not loaded gives empty.
        return Optional.ofNullable(luckPerms().getGroupManager().getGroup(name)).map(LuckPermsNickHook::look);
    }

    /** Every loaded group, for {@link FakeRankResolver}'s lookalike matching. */
    List<FakeRankResolver.GroupLook> groups() {
        // Only groups already loaded in LuckPerms are included.
        return luckPerms().getGroupManager().getLoadedGroups().stream().map(LuckPermsNickHook::look).toList();
    }

    private static FakeRankResolver.GroupLook look(Group group) {
        CachedMetaData meta = group.getCachedData().getMetaData();
        OptionalInt weight = group.getWeight();
        // The prefix and name color come from the group's cached meta; either may be null, which
        // the resolver tolerates.
        return new FakeRankResolver.GroupLook(meta.getPrefix(), weight, meta.getMetaValue(NAME_COLOR_META));
    }

    /** Whether the group owns {@code permission}, by grant or through its own permission groups. */
    boolean groupHas(String name, String permission) {
        Group group = luckPerms().getGroupManager().getGroup(name);
        // A missing group counts as not having the permission, and an undefined permission value
        // counts as false.
        return group != null && group.getCachedData().getPermissionData()
                .checkPermission(permission).asBoolean();
    }

    /** Whether the player holds any of the permissions right now; empty while LuckPerms has no data. */
    Optional<Boolean> hasAny(UUID player, List<String> permissions) {
        // An unloaded user gives empty, so callers can tell missing data apart from a denial.
        User user = luckPerms().getUserManager().getUser(player);
        if (user == null) {
            return Optional.empty();
        }
        CachedPermissionData data = user.getCachedData().getPermissionData();
        // An empty permission list gives false.
        return Optional.of(permissions.stream().anyMatch(permission -> data.checkPermission(permission).asBoolean()));
    }

    /** Adds the prefix and name color nodes as transient data, replacing any earlier disguise. */
    void disguise(UUID player, String prefix, int priority, String nameColor) {
        // Any earlier disguise is removed first, so calling this again replaces the disguise
        // instead of adding a second prefix.
        undisguise(player);
        User user = luckPerms().getUserManager().getUser(player);
        // The earlier disguise is already gone at this point, and nothing is recorded for the
        // player.
        if (user == null) {
            // No loaded user, nothing to disguise.
            return;
        }
        // The prefix priority decides how this prefix ranks against the user's other prefix nodes.
        List<Node> nodes = List.of(
                PrefixNode.builder(prefix, priority).build(),
                MetaNode.builder(NAME_COLOR_META, nameColor).build());
        nodes.forEach(node -> user.transientData().add(node));
        // The nodes are recorded after they are added, so undisguise removes exactly these
        // instances.
        applied.put(player, nodes);
    }

    /** Removes whatever {@link #disguise} granted this player; a no-op for undisguised players. */
    void undisguise(UUID player) {
        // The record is removed even when the user is no longer loaded, in which case the nodes
        // are not taken off the user here.
        List<Node> nodes = applied.remove(player);
        if (nodes == null) {
            return;
        }
        User user = luckPerms().getUserManager().getUser(player);
        if (user != null) {
            nodes.forEach(node -> user.transientData().remove(node));
        }
    }

    /** Removes every disguise node this hook granted. */
    void undisguiseAll() {
        // A copy of the keys is taken because undisguise removes entries from the map while the
        // loop runs.
        List.copyOf(applied.keySet()).forEach(this::undisguise);
    }

    private static LuckPerms luckPerms() {
        // The provider is asked on every call.
        return LuckPermsProvider.get();
    }
}
