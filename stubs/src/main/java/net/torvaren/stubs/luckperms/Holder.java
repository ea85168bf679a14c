/*
 * Part of the LuckPerms stand-in: a group or a user in memory, handed to the core as
 * net.luckperms.api.model.group.Group or ...model.user.User. The same object answers for its
 * CachedDataManager, CachedMetaData and CachedPermissionData, computed on each call from its
 * transient nodes, its own nodes and then those of its parent groups (inheritance nodes): the
 * highest-priority prefix and suffix, the first meta value and the first permission node for a key.
 */
package net.torvaren.stubs.luckperms;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.cacheddata.Result;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.util.Tristate;

final class Holder {

    private final String name;
    private final UUID uniqueId;
    private volatile String primaryGroup;
    private final String displayName;
    private final OptionalInt weight;
    /** Looks a group up by name, for parent groups. */
    private final Function<String, Holder> groups;
    private final List<StandInNode> nodes = new CopyOnWriteArrayList<>();
    private final List<StandInNode> transientNodes = new CopyOnWriteArrayList<>();
    private final NodeMap data = Partial.of(NodeMap.class, new Nodes(nodes));
    private final NodeMap transientData = Partial.of(NodeMap.class, new Nodes(transientNodes));
    private final CachedDataManager cachedData = Partial.of(CachedDataManager.class, this);
    private final CachedMetaData metaData = Partial.of(CachedMetaData.class, this);
    private final CachedPermissionData permissionData = Partial.of(CachedPermissionData.class, this);

    private Holder(String name, UUID uniqueId, String primaryGroup, String displayName, OptionalInt weight,
                   Function<String, Holder> groups) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.primaryGroup = primaryGroup;
        this.displayName = displayName;
        this.weight = weight;
        this.groups = groups;
    }

    static Holder group(String name, String displayName, OptionalInt weight, List<StandInNode> nodes) {
        // The group gets a lookup that finds no group, so in this stub inheritance nodes placed on
        // a group reach no parent, whereas LuckPerms also resolves a group's own parent groups.
        Holder group = new Holder(name, null, null, displayName, weight, n -> null);
        group.nodes.addAll(nodes);
        return group;
    }

    /** A user whose only parent is its primary group. */
    static Holder user(UUID uniqueId, String username, String primaryGroup, Function<String, Holder> groups) {
        Holder user = new Holder(username, uniqueId, primaryGroup, null, OptionalInt.empty(), groups);
        user.nodes.add(StandInNode.inheritance(primaryGroup));
        return user;
    }

    // Group

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public OptionalInt getWeight() {
        return weight;
    }

    // User

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getUsername() {
        return name;
    }

    public String getPrimaryGroup() {
        return primaryGroup;
    }

    public DataMutateResult setPrimaryGroup(String group) {
        primaryGroup = group;
        return DataMutateResult.SUCCESS;
    }

    // PermissionHolder

    public CachedDataManager getCachedData() {
        return cachedData;
    }

    public NodeMap data() {
        return data;
    }

    public NodeMap transientData() {
        return transientData;
    }

    // CachedDataManager

    public CachedMetaData getMetaData() {
        return metaData;
    }

    public CachedPermissionData getPermissionData() {
        return permissionData;
    }

    // CachedMetaData and CachedPermissionData

    public Result<String, Node> queryPrefix() {
        return highest(NodeType.PREFIX);
    }

    public Result<String, Node> querySuffix() {
        return highest(NodeType.SUFFIX);
    }

    public Result<String, Node> queryMetaValue(String key) {
        return first(node -> node.type() == NodeType.META && node.key().equals(key))
                .map(node -> new Found<>(node.value(), node.api()))
                .orElseGet(() -> new Found<>(null, null));
    }

    public Result<Tristate, Node> queryPermission(String permission) {
        // Here only a node whose key equals the permission, ignoring case, decides the check, and
        // no contexts or wildcard nodes apply, unlike LuckPerms, where a granted wildcard such as
        // * can also answer it.
        return first(node -> node.type() == NodeType.PERMISSION && node.key().equalsIgnoreCase(permission))
                .map(node -> new Found<>(Tristate.of(node.granted()), node.api()))
                .orElseGet(() -> new Found<>(Tristate.UNDEFINED, null));
    }

    /** Transient nodes, own nodes, then each parent group's resolved nodes. */
    private Stream<StandInNode> resolved() {
        List<StandInNode> own = Stream.concat(transientNodes.stream(), nodes.stream()).toList();
        return Stream.concat(own.stream(), own.stream()
                .filter(node -> node.type() == NodeType.INHERITANCE)
                .map(node -> groups.apply(node.key()))
                .filter(group -> group != null)
                .flatMap(Holder::resolved));
    }

    private Optional<StandInNode> first(Predicate<StandInNode> test) {
        return resolved().filter(test).findFirst();
    }

    private Result<String, Node> highest(NodeType<?> type) {
        StandInNode best = null;
        for (StandInNode node : resolved().filter(node -> node.type() == type).toList()) {
            if (best == null || node.priority() > best.priority()) best = node;
        }
        return best == null ? new Found<>(null, null) : new Found<>(best.value(), best.api());
    }

    /** A cached-data answer and the node it came from. */
    private record Found<T>(T result, Node node) implements Result<T, Node> {
    }

    /** Stands in for NodeMap over one node list: add, remove and clear. */
    private record Nodes(List<StandInNode> list) {

        public DataMutateResult add(Node node) {
            StandInNode own = (StandInNode) Partial.target(node);
            if (list.contains(own)) return DataMutateResult.FAIL_ALREADY_HAS;
            list.add(own);
            return DataMutateResult.SUCCESS;
        }

        public DataMutateResult remove(Node node) {
            return list.remove((StandInNode) Partial.target(node)) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
        }

        public void clear(Predicate<? super Node> test) {
            list.removeIf(node -> test.test(node.api()));
        }
    }
}
