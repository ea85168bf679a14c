/*
 * Stand-in for the Paper server (org.bukkit.Server): an in-memory server with online players, one
 * world, scheduler, event bus, command map, services, plugin messaging towards a stand-in proxy and
 * permissions. Its output (what players are sent, log lines) goes to one line consumer. As Paper does,
 * it keeps the operators (ops.json) and who has played before (usercache.json) in the run folder.
 */
package net.torvaren.stubs.server;

import com.destroystokyo.paper.entity.ai.MobGoals;
import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.papermc.paper.connection.PlayerLoginConnection;
import io.papermc.paper.event.connection.PlayerConnectionValidateLoginEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.audience.ForwardingAudience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Imitates the Paper server in memory with a single world named world, and sends player output and
 * log lines to one line consumer; it loads the operators and the user cache from the run folder at
 * start and writes them back when they change.
 */
public final class StandInServer implements Server, ForwardingAudience {
    private final Path runFolder;
    private final Consumer<String> output;
    private final Logger logger;
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServicesManager services = new StandInServicesManager();
    private final StandInMessenger messenger = new StandInMessenger();
    private final StandInCommandMap commandMap = new StandInCommandMap(this);
    private final StandInScoreboard.Manager scoreboards = new StandInScoreboard.Manager();
    private final StandInMobGoals mobGoals = new StandInMobGoals();
    private final StandInProxy proxy = new StandInProxy(this);
    private final StandInConsole console;
    private final StandInScheduler scheduler;
    private final StandInPlugin hostPlugin;
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, String> known = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final List<BiFunction<Player, String, Boolean>> resolvers = new CopyOnWriteArrayList<>();
    private volatile int maxPlayers = 20;

    public StandInServer(Path runFolder, Consumer<String> output) {
        this.runFolder = runFolder;
        this.output = output;
        this.logger = logger("Server", null);
        this.console = new StandInConsole(this);
        this.hostPlugin = new StandInPlugin(this, "StandInServer");
        worlds.put("world", new StandInWorld(this, "world"));
        this.scheduler = new StandInScheduler(this);
        for (JsonElement entry : readArray("usercache.json")) {
            known.put(UUID.fromString(entry.getAsJsonObject().get("uuid").getAsString()), entry.getAsJsonObject().get("name").getAsString());
        }
        // Op levels are not read, so every operator counts the same.
        for (JsonElement entry : readArray("ops.json")) ops.add(UUID.fromString(entry.getAsJsonObject().get("uuid").getAsString()));
    }

    private JsonArray readArray(String file) {
        try {
            Path path = runFolder.resolve(file);
            return Files.exists(path) ? JsonParser.parseString(Files.readString(path)).getAsJsonArray() : new JsonArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Each entry gets only uuid and, once known, name; Paper's ops.json also stores level and
     * bypassesPlayerLimit, and its usercache.json an expiresOn date.
     */
    private synchronized void writeArray(String file, Collection<UUID> ids) {
        JsonArray array = new JsonArray();
        for (UUID id : ids) {
            JsonObject entry = new JsonObject();
            entry.addProperty("uuid", id.toString());
            if (known.get(id) != null) entry.addProperty("name", known.get(id));
            array.add(entry);
        }
        try {
            Files.writeString(runFolder.resolve(file), array.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Offline-mode UUID of a player name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- output and logging

    /** One line of output. */
    public void print(String line) {
        synchronized (output) { output.accept(line); }
    }

    void log(String message) { logger.info(message); }

    Logger logger() { return logger; }

    /** A logger whose records print as "[LEVEL] [name] message" (with the stack trace of a throwable). */
    public Logger pluginLogger(String name) { return logger(name, name); }

    private Logger logger(String id, String prefix) {
        Logger log = Logger.getLogger("standin." + id + "." + System.identityHashCode(this));
        log.setUseParentHandlers(false);
        for (Handler h : log.getHandlers()) log.removeHandler(h);
        SimpleFormatter formatter = new SimpleFormatter();
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String message = formatter.formatMessage(record);
                print("[" + record.getLevel().getName() + "] " + (prefix == null ? "" : "[" + prefix + "] ") + message);
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    for (String line : trace.toString().split("\\R")) print(line);
                }
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        log.setLevel(Level.INFO);
        return log;
    }

    // ---- stand-in plugins, permissions and parts

    public Path runFolder() { return runFolder; }
    StandInPluginManager pluginManager() { return pluginManager; }
    StandInMessenger messenger() { return messenger; }
    StandInMobGoals mobGoals() { return mobGoals; }
    Plugin hostPlugin() { return hostPlugin; }

    /** The stand-in proxy (frames the plugin sends; deliver() plays the proxy side). */
    public StandInProxy proxy() { return proxy; }

    /** Adds an enabled plugin that is no jar (LuckPerms, PlaceholderAPI, Vault stand-ins). */
    public Plugin addPlugin(String name) {
        StandInPlugin plugin = new StandInPlugin(this, name);
        pluginManager.add(plugin);
        return plugin;
    }

    /** Adds the loaded plugin (the host does this). */
    void addLoaded(Plugin plugin) { pluginManager.add(plugin); }

    /** A stand-in (LuckPerms) answering permission checks: true/false, or null for no answer. */
    public void addPermissionResolver(BiFunction<Player, String, Boolean> resolver) { resolvers.add(resolver); }

    Boolean resolvePermission(Player player, String node) {
        for (BiFunction<Player, String, Boolean> resolver : resolvers) {
            Boolean value = resolver.apply(player, node);
            if (value != null) return value;
        }
        return null;
    }

    /** Grants or denies a node to the player (console "perm" line); null removes the grant. */
    public void grant(UUID player, String node, Boolean value) {
        StandInPlayer p = online.get(player);
        if (p == null) throw new IllegalArgumentException("not online: " + player);
        if (value == null) p.permissions().grants.remove(node.toLowerCase(Locale.ROOT));
        else p.permissions().grants.put(node.toLowerCase(Locale.ROOT), value);
    }

    boolean isOp(UUID id) { return ops.contains(id); }

    void setOp(UUID id, boolean op) {
        if (op) ops.add(id); else ops.remove(id);
        writeArray("ops.json", ops);
    }

    public void setMaxPlayers(int max) { this.maxPlayers = max; }

    void tickWorlds() { worlds.values().forEach(StandInWorld::tick); }

    // ---- joining and leaving

    /** Pre-login (call off the main thread): the event, with its result and the profile a listener may have replaced. */
    AsyncPlayerPreLoginEvent preLogin(PlayerProfile profile) {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(profile);
        pluginManager.callEvent(event);
        return event;
    }

    /** Login and join (main thread); null when the player was kicked. */
    StandInPlayer login(PlayerProfile profile, Locale locale) {
        StandInPlayer old = online.get(profile.getId());
        if (old != null) disconnect(old, Component.text("You logged in from another location"));
        PlayerConnectionValidateLoginEvent validate = new PlayerConnectionValidateLoginEvent((PlayerLoginConnection) () -> profile, null);
        pluginManager.callEvent(validate);
        if (!validate.isAllowed()) {
            print("[" + profile.getName() + "] kicked: " + Text.plain(validate.getKickMessage()));
            return null;
        }
        StandInPlayer player = new StandInPlayer(this, profile, locale, worlds.get("world").getSpawnLocation());
        player.playedBefore = known.containsKey(profile.getId());
        boolean full = online.size() >= maxPlayers;
        PlayerLoginEvent login = new PlayerLoginEvent(player, full ? PlayerLoginEvent.Result.KICK_FULL : PlayerLoginEvent.Result.ALLOWED,
                full ? Component.text("The server is full!") : Component.empty());
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print("[" + profile.getName() + "] kicked: " + Text.plain(login.kickMessage()));
            return null;
        }
        if (!profile.getName().equals(known.put(profile.getId(), profile.getName()))) writeArray("usercache.json", known.keySet());
        online.put(profile.getId(), player);
        player.online(true);
        PlayerJoinEvent join = new PlayerJoinEvent(player, Component.text(profile.getName() + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(join);
        if (join.joinMessage() != null) broadcastLine(join.joinMessage());
        return player;
    }

    /** The player leaves (a kick message is printed first when given). */
    void disconnect(StandInPlayer player, Component kickMessage) {
        if (!player.isOnline()) return;
        if (kickMessage != null) print("[" + player.getName() + "] kicked: " + Text.plain(kickMessage));
        player.closeInventory();
        PlayerQuitEvent quit = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(quit);
        player.online(false);
        online.remove(player.getUniqueId());
        if (quit.quitMessage() != null) broadcastLine(quit.quitMessage());
    }

    /** Sends a line to every online player and the console. */
    void broadcastLine(Component message) {
        for (Player p : getOnlinePlayers()) p.sendMessage(message);
        console.sendMessage(message);
    }

    // ---- Server

    @Override public Iterable<? extends Audience> audiences() {
        List<Audience> all = new ArrayList<>(getOnlinePlayers());
        all.add(console);
        return all;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) { return List.copyOf(online.values()); }
    }

    @Override public Player getPlayer(UUID id) { return online.get(id); }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player p : getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = p.getName().length() - lower.length();
                if (d < delta) { found = p; delta = d; }
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new Offline(id, known.get(id));
    }

    @Override
    @Deprecated
    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : new Offline(offlineUuid(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (var entry : known.entrySet()) if (entry.getValue().equalsIgnoreCase(name)) return new Offline(entry.getKey(), entry.getValue());
        return null;
    }

    @Override
    public Set<OfflinePlayer> getOperators() {
        Set<OfflinePlayer> operators = new java.util.HashSet<>();
        for (UUID id : ops) operators.add(getOfflinePlayer(id));
        return operators;
    }

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public Messenger getMessenger() { return messenger; }
    @Override public CommandMap getCommandMap() { return commandMap; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) throw new IllegalStateException("Dispatching command async");
        if (commandMap.dispatch(sender, commandLine)) return true;
        // The vanilla /op <player> and /deop <player>, for operators and the console.
        String[] words = commandLine.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT).replaceFirst("^minecraft:", "");
        if ((label.equals("op") || label.equals("deop")) && words.length == 2 && sender.isOp()) {
            Player online = getPlayerExact(words[1]);
            setOp(online != null ? online.getUniqueId() : getOfflinePlayer(words[1]).getUniqueId(), label.equals("op"));
            sender.sendMessage(Component.text("Made " + words[1] + (label.equals("op") ? " a server operator" : " no longer a server operator")));
            return true;
        }
        sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        return false;
    }

    /**
     * While the constructor has not yet created the scheduler, every thread counts as the main
     * thread.
     */
    @Override public boolean isPrimaryThread() { return scheduler == null || scheduler.isMainThread(); }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    @Override public World getWorld(String name) { return worlds.get(name); }

    @Override
    public World getWorld(UUID id) {
        return worlds.values().stream().filter(w -> w.getUID().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Entity getEntity(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        for (StandInWorld world : worlds.values()) {
            Entity e = world.entity(id);
            if (e != null) return e;
        }
        return null;
    }

    @Override public MobGoals getMobGoals() { return mobGoals; }
    @Override public int getMaxPlayers() { return maxPlayers; }
    @Override public int getCurrentTick() { return (int) scheduler.currentTick(); }

    /**
     * Paper reports averages over 1, 5 and 15 minutes; here all three are the same figure, taken
     * over the last 100 ticks and capped at 20.
     */
    @Override
    public double[] getTPS() {
        double tps = scheduler.tps();
        return new double[] {tps, tps, tps};
    }

    @Override public double getAverageTickTime() { return scheduler.averageTickMillis(); }
    /**
     * These are fixed values: the version strings never change and online mode is always off,
     * rather than coming from the server's settings.
     */
    @Override public String getMinecraftVersion() { return "1.21.8"; }
    @Override public String getName() { return "Paper"; }
    @Override public String getVersion() { return "stand-in (MC: 1.21.8)"; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public PlayerProfile createProfile(UUID id, String name) { return new StandInProfile(id, name); }
    @Override public PlayerProfile createProfile(String name) { return new StandInProfile(null, name); }
    @Override public PlayerProfile createProfileExact(UUID id, String name) { return new StandInProfile(id, name); }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        return new StandInInventory(size, InventoryType.CHEST, title, owner);
    }

    void shutdown() { scheduler.shutdown(); }

    /** Runs the callable on the main thread and waits for its result. */
    public <T> T callOnMain(java.util.concurrent.Callable<T> callable) { return scheduler.callOnMain(callable); }

    /** A player known by UUID (and name, once seen) who is not online. */
    private final class Offline implements OfflinePlayer {
        private final UUID id;
        private final String name;

        Offline(UUID id, String name) { this.id = id; this.name = name; }

        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
        @Override public boolean isOnline() { return online.containsKey(id); }
        @Override public Player getPlayer() { return online.get(id); }
        /**
         * Here having played before means the UUID is in the user cache, whereas CraftBukkit
         * checks for saved player data.
         */
        @Override public boolean hasPlayedBefore() { return known.containsKey(id); }
        @Override public boolean isOp() { return ops.contains(id); }
        @Override public void setOp(boolean op) { StandInServer.this.setOp(id, op); }

        @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && p.getUniqueId().equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
    }
}
