/*
 * Stand-in for the LuckPerms plugin behind the real LuckPerms API (net.luckperms:api): adds the
 * plugin "LuckPerms" to the stand-in server, registers itself as the instance
 * LuckPermsProvider.get() answers, and lets players' permission checks consult it. The one object
 * answers for LuckPerms, GroupManager, UserManager, PlayerAdapter and NodeBuilderRegistry (through
 * Partial). Groups and users come from <run folder>/luckperms.json, written with a plain default
 * when absent:
 *   {"groups": {"<name>": {"prefix": "...", "suffix": "...", "weight": 100, "displayName": "...",
 *                          "meta": {"<key>": "<value>"}, "permissions": {"<node>": true}}},
 *    "users": {"<player name>": "<primary group>"}}
 * Every field of a group may be left out; a group's prefix and suffix take its weight (else 0) as
 * priority. A user is loaded when first asked for while its player is online (or logging in, for a
 * permission check), or by loadUser, with
 * the primary group (and only parent) from "users" (by offline-mode UUID) or "default". Users stay
 * loaded, transient nodes included; saving keeps changes in memory only.
 */
package net.torvaren.stubs.luckperms;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.platform.PlayerAdapter;
import net.luckperms.api.util.Tristate;
import net.torvaren.stubs.server.StandInServer;

import org.bukkit.entity.Player;

public final class LuckPermsStandIn {

    private static final String DEFAULT_FILE = """
            {
              "groups": {
                "default": {},
                "admin": {
                  "prefix": "&c[Admin] ",
                  "suffix": " &7*",
                  "weight": 100,
                  "meta": {"name-color": "red"},
                  "permissions": {"torvaren.nick.realname": true}
                }
              },
              "users": {"Admin": "admin"}
            }
            """;

    /** The file as read. */
    private record Data(Map<String, GroupData> groups, Map<String, String> users) {
    }

    private record GroupData(String prefix, String suffix, Integer weight, String displayName,
                             Map<String, String> meta, Map<String, Boolean> permissions) {
    }

    private final StandInServer server;
    /** Group name (lower case) to group. */
    private final Map<String, Holder> groups = new HashMap<>();
    private final Map<String, Group> groupApi = new HashMap<>();
    /** Offline-mode UUID to primary group, from the file. */
    private final Map<UUID, String> primaryGroups = new HashMap<>();
    /** The loaded users. */
    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    private final LuckPerms api = Partial.of(LuckPerms.class, this);

    private LuckPermsStandIn(StandInServer server, Data data) {
        this.server = server;
        data.groups().forEach((name, group) -> {
            List<StandInNode> nodes = new ArrayList<>();
            int priority = group.weight() == null ? 0 : group.weight();
            if (group.prefix() != null) nodes.add(StandInNode.prefix(group.prefix(), priority));
            if (group.suffix() != null) nodes.add(StandInNode.suffix(group.suffix(), priority));
            if (group.meta() != null) group.meta().forEach((key, value) -> nodes.add(StandInNode.meta(key, value)));
            if (group.permissions() != null) {
                group.permissions().forEach((node, value) -> nodes.add(StandInNode.permission(node, value)));
            }
            String key = name.toLowerCase(Locale.ROOT);
            Holder holder = Holder.group(key, group.displayName(),
                    group.weight() == null ? OptionalInt.empty() : OptionalInt.of(group.weight()), nodes);
            groups.put(key, holder);
            groupApi.put(key, Partial.of(Group.class, holder));
        });
        if (data.users() != null) {
            data.users().forEach((name, group) -> primaryGroups.put(StandInServer.offlineUuid(name),
                    group.toLowerCase(Locale.ROOT)));
        }
    }

    /**
     * Reads (or first writes) runFolder/luckperms.json, adds the plugin "LuckPerms" and makes
     * LuckPermsProvider.get() answer the stand-in.
     */
    public static void install(StandInServer server, Path runFolder) throws IOException {
        Path file = runFolder.resolve("luckperms.json");
        if (!Files.exists(file)) {
            Files.createDirectories(runFolder);
            Files.writeString(file, DEFAULT_FILE);
        }
        Data data;
        try (Reader reader = Files.newBufferedReader(file)) {
            data = new Gson().fromJson(reader, Data.class);
        }
        LuckPermsStandIn standIn = new LuckPermsStandIn(server, data);
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, standIn.api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot register the LuckPerms stand-in", e);
        }
        server.addPlugin("LuckPerms");
        // LuckPerms decides a permission it knows; otherwise the server's own rules apply. The user
        // is loaded for a player still logging in too, as LuckPerms loads it at pre-login.
        server.addPermissionResolver((player, node) -> {
            User user = standIn.load(player.getUniqueId(), player.getName());
            Tristate value = user == null ? Tristate.UNDEFINED : user.getCachedData().getPermissionData().checkPermission(node);
            return value == Tristate.UNDEFINED ? null : value.asBoolean();
        });
    }

    // LuckPerms

    public UserManager getUserManager() {
        return Partial.of(UserManager.class, this);
    }

    public GroupManager getGroupManager() {
        return Partial.of(GroupManager.class, this);
    }

    public <T> PlayerAdapter<T> getPlayerAdapter(Class<T> playerClass) {
        @SuppressWarnings("unchecked")
        PlayerAdapter<T> adapter = Partial.of(PlayerAdapter.class, this);
        return adapter;
    }

    public NodeBuilderRegistry getNodeBuilderRegistry() {
        return Partial.of(NodeBuilderRegistry.class, this);
    }

    // UserManager

    /** The loaded user; an online player's is loaded on first use. */
    public User getUser(UUID id) {
        return server.getPlayer(id) != null ? load(id, null) : users.get(id);
    }

    public CompletableFuture<User> loadUser(UUID id, String username) {
        return CompletableFuture.completedFuture(load(id, username));
    }

    public CompletableFuture<Void> saveUser(User user) {
        return CompletableFuture.completedFuture(null);
    }

    private User load(UUID id, String username) {
        return users.computeIfAbsent(id, key -> {
            Player player = server.getPlayer(key);
            String name = username != null || player == null ? username : player.getName();
            return Partial.of(User.class, Holder.user(key, name, primaryGroups.getOrDefault(key, "default"), groups::get));
        });
    }

    // PlayerAdapter

    public User getUser(Object player) {
        return getUser(((Player) player).getUniqueId());
    }

    // GroupManager

    public Group getGroup(String name) {
        return groupApi.get(name.toLowerCase(Locale.ROOT));
    }

    public Set<Group> getLoadedGroups() {
        return Set.copyOf(groupApi.values());
    }

    // NodeBuilderRegistry

    public PrefixNode.Builder forPrefix() {
        return Partial.of(PrefixNode.Builder.class, new StandInNode.Builder(NodeType.PREFIX));
    }

    public MetaNode.Builder forMeta() {
        return Partial.of(MetaNode.Builder.class, new StandInNode.Builder(NodeType.META));
    }

    public InheritanceNode.Builder forInheritance() {
        return Partial.of(InheritanceNode.Builder.class, new StandInNode.Builder(NodeType.INHERITANCE));
    }
}
