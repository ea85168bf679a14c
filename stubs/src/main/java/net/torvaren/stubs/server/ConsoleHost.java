/*
 * The start of the stand-in Paper server (the host): loads one plugin by its plugin.yml (from a jar,
 * or from a class loader in tests), calls onLoad and onEnable, then runs console lines on the main
 * thread until "stop" or end of input, which calls onDisable. Options --luckperms and
 * --placeholderapi switch on those stand-ins. The lines are listed in the README.
 */
package net.torvaren.stubs.server;

import com.destroystokyo.paper.event.player.PlayerClientOptionsChangeEvent;
import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.torvaren.stubs.luckperms.LuckPermsStandIn;
import net.torvaren.stubs.papi.PlaceholderApiStandIn;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerLocaleChangeEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConsoleHost {
    private final StandInServer server;
    private final Set<String> options;
    private final ExecutorService connections = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async Connection Thread");
        t.setDaemon(true);
        return t;
    });
    private JavaPlugin plugin;
    private boolean stopped;

    private ConsoleHost(StandInServer server, Set<String> options) {
        this.server = server;
        this.options = options;
    }

    /** java -jar torvaren-stubs-1.0.0-server.jar [--luckperms] [--placeholderapi] plugin.jar; the run folder is the working dir. */
    public static void main(String[] args) throws IOException {
        Set<String> options = new LinkedHashSet<>();
        Path jar = null;
        for (String arg : args) {
            if (arg.startsWith("--")) options.add(arg.substring(2));
            else jar = Path.of(arg);
        }
        if (jar == null) {
            System.err.println("usage: java -jar torvaren-stubs-1.0.0-server.jar [--luckperms] [--placeholderapi] <plugin.jar>");
            System.exit(2);
        }
        ConsoleHost host = startJar(Path.of("").toAbsolutePath(), jar, options, line -> {
            System.out.println(line);
            System.out.flush();
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) {
            try {
                host.line(line);
            } catch (RuntimeException e) {
                host.server.print("[ERROR] " + e);
            }
        }
        host.stop();
        System.exit(0);
    }

    /** Starts the server with the plugin jar (its own class loader, child of the host's). */
    public static ConsoleHost startJar(Path runFolder, Path jar, Set<String> options, Consumer<String> output) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, ConsoleHost.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException("no plugin.yml in " + jar);
        return start(runFolder, loader, yml, options, output);
    }

    /**
     * Starts the server with the plugin whose plugin.yml and classes the loader has (null: this class's
     * loader, e.g. the test class path). Returns once onEnable has run.
     */
    public static ConsoleHost start(Path runFolder, ClassLoader pluginLoader, Set<String> options, Consumer<String> output) throws IOException {
        ClassLoader loader = pluginLoader == null ? ConsoleHost.class.getClassLoader() : pluginLoader;
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) throw new IOException("no plugin.yml on the class path");
        return start(runFolder, loader, yml, options, output);
    }

    private static ConsoleHost start(Path runFolder, ClassLoader loader, URL yml, Set<String> options, Consumer<String> output) throws IOException {
        Files.createDirectories(runFolder);
        Map<String, Object> description;
        try (InputStream in = yml.openStream()) {
            description = MiniYaml.parseMap(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        StandInServer server = new StandInServer(runFolder, output);
        Bukkit.setServer(server);
        ConsoleHost host = new ConsoleHost(server, Set.copyOf(options));
        // No network here: bStats is switched off the way a server admin would, in its own config file.
        Path bstats = runFolder.resolve("plugins/bStats/config.yml");
        if (!Files.exists(bstats)) {
            Files.createDirectories(bstats.getParent());
            Files.writeString(bstats, "enabled: false\n");
        }
        if (options.contains("luckperms")) LuckPermsStandIn.install(server, runFolder);
        if (options.contains("placeholderapi")) PlaceholderApiStandIn.install(server);
        host.load(loader, description);
        return host;
    }

    @SuppressWarnings("unchecked")
    private void load(ClassLoader loader, Map<String, Object> yml) {
        String name = string(yml.get("name"));
        Object authors = yml.containsKey("authors") ? yml.get("authors") : yml.get("author");
        PluginDescriptionFile description = new PluginDescriptionFile(name, string(yml.get("version")), string(yml.get("main")),
                authors == null ? List.of() : authors instanceof List<?> list ? (List<String>) list : List.of(authors.toString()));
        server.callOnMain(() -> {
            try {
                Class<?> main = Class.forName(description.getMain(), true, loader);
                plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the plugin's main class " + description.getMain(), e);
            }
            File dataFolder = server.runFolder().resolve("plugins").resolve(name).toFile();
            plugin.init(server, description, dataFolder, server.pluginLogger(name));
            server.addLoaded(plugin);
            registerPermissions(yml);
            server.print("[INFO] Loading " + description.getFullName());
            try {
                plugin.onLoad();
            } catch (Throwable t) {
                server.logger().log(java.util.logging.Level.SEVERE, "Error initializing plugin " + description.getFullName(), t);
            }
            registerCommands(yml);
            server.print("[INFO] Enabling " + description.getFullName());
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                server.logger().log(java.util.logging.Level.SEVERE, "Error occurred while enabling " + description.getFullName(), t);
                disablePlugin();
            }
            return null;
        });
        server.getScheduler().settle(40);
        server.print("[INFO] Done: the stand-in server reads console lines");
    }

    @SuppressWarnings("unchecked")
    private void registerPermissions(Map<String, Object> yml) {
        PermissionDefault fallback = yml.get("default-permission") == null ? Permission.DEFAULT_PERMISSION
                : PermissionDefault.getByName(string(yml.get("default-permission")));
        if (!(yml.get("permissions") instanceof Map<?, ?> permissions)) return;
        permissions.forEach((node, value) -> {
            Map<String, Object> data = value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
            PermissionDefault def = data.get("default") == null ? fallback : PermissionDefault.getByName(string(data.get("default")));
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (data.get("children") instanceof Map<?, ?> map) map.forEach((k, v) -> children.put(k.toString(), v == null || Boolean.parseBoolean(v.toString())));
            else if (data.get("children") instanceof List<?> list) list.forEach(k -> children.put(k.toString(), true));
            server.getPluginManager().addPermission(new Permission(node.toString(), string(data.get("description")),
                    def == null ? fallback : def, children));
        });
    }

    @SuppressWarnings("unchecked")
    private void registerCommands(Map<String, Object> yml) {
        if (!(yml.get("commands") instanceof Map<?, ?> commands)) return;
        List<Command> list = new ArrayList<>();
        commands.forEach((label, value) -> {
            Map<String, Object> data = value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
            PluginCommand command = new PluginCommand(label.toString(), plugin);
            if (data.get("description") != null) command.setDescription(string(data.get("description")));
            if (data.get("usage") != null) command.setUsage(string(data.get("usage")));
            if (data.get("permission") != null) command.setPermission(string(data.get("permission")));
            Object aliases = data.get("aliases");
            if (aliases instanceof List<?> a) command.setAliases(a.stream().map(Object::toString).toList());
            else if (aliases != null) command.setAliases(List.of(aliases.toString()));
            list.add(command);
        });
        server.getCommandMap().registerAll(plugin.getName(), list);
    }

    private static String string(Object value) { return value == null ? null : value.toString().strip(); }

    // ------------------------------------------------------------------ programmatic use

    public StandInServer server() { return server; }

    public JavaPlugin plugin() { return plugin; }

    /** The online player of that name, or null. */
    public Player player(String name) { return server.getPlayerExact(name); }

    /** Stops: onDisable, players leave, the scheduler ends. Idempotent. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        server.callOnMain(() -> {
            disablePlugin();
            for (Player player : server.getOnlinePlayers()) server.disconnect((StandInPlayer) player, null);
            return null;
        });
        connections.shutdownNow();
        server.shutdown();
        if (Bukkit.getServer() == server) Bukkit.setServer(null);
        server.print("[INFO] Stopped");
    }

    private void disablePlugin() {
        if (plugin == null || !plugin.isEnabled()) return;
        server.print("[INFO] Disabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable t) {
            server.logger().log(java.util.logging.Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
        server.getMessenger().unregisterIncomingPluginChannel(plugin);
        server.getMessenger().unregisterOutgoingPluginChannel(plugin);
    }

    /**
     * Runs one console line and waits for it, and for the one-shot tasks and async scheduler tasks it
     * started (at most 5 seconds).
     */
    public void line(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (stopped) throw new IllegalStateException("the server has stopped");
        if (line.startsWith("tab ")) tab(raw.stripLeading().replaceAll("[\\r\\n]+$", ""));
        else handle(line);
        server.getScheduler().settle(100);
    }

    private void handle(String line) {
        String[] words = line.split("\\s+");
        String first = words[0];
        if (line.startsWith("/")) {
            main(() -> {
                ServerCommandEvent event = new ServerCommandEvent(line.substring(1));
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) server.dispatchCommand(server.getConsoleSender(), event.getCommand());
            });
            return;
        }
        int colon = line.indexOf(": ");
        if (colon > 0 && !first.equals("message") && !line.substring(0, colon).contains(" ")) {
            StandInPlayer player = online(line.substring(0, colon));
            if (player != null) playerInput(player, line.substring(colon + 2));
            return;
        }
        switch (first) {
            case "join" -> join(arg(words, 1), words.length > 2 ? locale(words[2]) : Locale.US);
            case "quit" -> withPlayer(words, 1, p -> server.disconnect(p, null));
            case "op", "deop" -> {
                String name = arg(words, 1);
                Player online = server.getPlayerExact(name);
                main(() -> {
                    server.setOp(online != null ? online.getUniqueId() : server.getOfflinePlayer(name).getUniqueId(), first.equals("op"));
                    server.print(first.equals("op") ? "Made " + name + " a server operator" : "Made " + name + " no longer a server operator");
                });
            }
            case "perm" -> withPlayer(words, 1, p -> {
                String node = arg(words, 2);
                Boolean value = words.length > 3 ? Boolean.valueOf(words[3]) : Boolean.TRUE;
                server.grant(p.getUniqueId(), node, value);
                server.print("Set " + node + " to " + value + " for " + p.getName());
            });
            case "latency" -> withPlayer(words, 1, p -> {
                p.ping = Integer.parseInt(arg(words, 2));
                server.print("Set the latency of " + p.getName() + " to " + p.ping + " ms");
            });
            case "click" -> withPlayer(words, 1, p -> click(p, Integer.parseInt(arg(words, 2)), words.length > 3 ? words[3] : "left"));
            case "close" -> withPlayer(words, 1, StandInPlayer::closeInventory);
            case "message" -> {
                String[] parts = line.split("\\s+", 4);
                StandInPlayer player = online(arg(parts, 1));
                if (player == null) return;
                byte[] payload = (parts.length > 3 ? parts[3] : "").getBytes(StandardCharsets.UTF_8);
                main(() -> {
                    if (server.proxy().deliver(player, arg(parts, 2), payload) == 0) server.print("[proxy] nobody listens on " + parts[2]);
                });
            }
            case "wait" -> {
                try {
                    Thread.sleep((long) (Double.parseDouble(arg(words, 1)) * 1000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            case "papi" -> {
                if (!options.contains("placeholderapi")) {
                    server.print("PlaceholderAPI is not on (start with --placeholderapi)");
                    return;
                }
                String[] parts = line.split("\\s+", 3);
                StandInPlayer player = online(arg(parts, 1));
                if (player != null) main(() -> server.print(me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(player, parts.length > 2 ? parts[2] : "")));
            }
            case "kill" -> withPlayer(words, 1, p -> p.killedBy(words.length > 2 ? online(words[2]) : null));
            case "shoot" -> withPlayer(words, 1, p -> shoot(p, words.length > 2 ? words[2] : "arrow"));
            case "interact" -> withPlayer(words, 1, p -> {
                StandInPlayer target = online(arg(words, 2));
                if (target != null) server.getPluginManager().callEvent(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND));
            });
            case "locale" -> withPlayer(words, 1, p -> {
                Locale locale = locale(arg(words, 2));
                server.getPluginManager().callEvent(new PlayerClientOptionsChangeEvent(p, arg(words, 2).toLowerCase(Locale.ROOT)));
                if (!locale.equals(p.locale())) {
                    p.locale(locale);
                    server.getPluginManager().callEvent(new PlayerLocaleChangeEvent(p, locale));
                }
            });
            case "move" -> withPlayer(words, 1, p -> p.teleport(p.getLocation().add(
                    Double.parseDouble(arg(words, 2)), Double.parseDouble(arg(words, 3)), Double.parseDouble(arg(words, 4)))));
            case "effects" -> main(() -> server.getWorlds().forEach(world ->
                    server.print("[effects] " + world.getName() + ": " + ((StandInWorld) world).takeEffects())));
            case "ping" -> main(() -> {
                List<PaperServerListPingEvent.ListedPlayerInfo> sample = new ArrayList<>();
                for (Player p : server.getOnlinePlayers()) sample.add(new PaperServerListPingEvent.ListedPlayerInfo(p.getName(), p.getUniqueId()));
                // The MOTD is fixed to the vanilla default text here, unlike Paper, which takes it
                // from server.properties.
                PaperServerListPingEvent event = new PaperServerListPingEvent(Component.text("A Minecraft Server"),
                        sample.size(), server.getMaxPlayers(), sample);
                server.getPluginManager().callEvent(event);
                if (event.isCancelled()) {
                    server.print("[ping] no answer");
                    return;
                }
                server.print("[ping] " + Text.plain(event.motd()).replace("\n", " | ") + " | " + event.getNumPlayers() + "/"
                        + event.getMaxPlayers() + " | " + String.join(", ", event.getListedPlayers().stream().map(PaperServerListPingEvent.ListedPlayerInfo::name).toList()));
            });
            default -> server.print("Unknown console line: " + line);
        }
    }

    private void playerInput(StandInPlayer player, String text) {
        if (text.startsWith("/")) {
            main(() -> {
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
                server.getPluginManager().callEvent(event);
                if (event.isCancelled() || !event.getMessage().startsWith("/")) return;
                server.dispatchCommand(player, event.getMessage().substring(1));
            });
            return;
        }
        asyncRun(() -> {
            Set<Audience> viewers = new LinkedHashSet<>(server.getOnlinePlayers());
            viewers.add(server.getConsoleSender());
            AsyncChatEvent event = new AsyncChatEvent(true, player, viewers, Component.text(text));
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) return;
            for (Audience viewer : event.viewers()) {
                viewer.sendMessage(event.renderer().render(player, player.displayName(), event.message(), viewer));
            }
        });
    }

    /** tab <name> /<command line>: what Paper suggests when that player presses Tab (a trailing space completes the next argument). */
    private void tab(String line) {
        String[] parts = line.split(" ", 3);
        if (parts.length < 3 || !parts[2].startsWith("/")) throw new IllegalArgumentException("usage: tab <name> /<command> <partial arguments>");
        StandInPlayer player = online(parts[1]);
        if (player == null) return;
        main(() -> {
            // Only the command map is asked for suggestions. No TabCompleteEvent or
            // AsyncTabCompleteEvent is called, unlike Paper, where plugins can change suggestions
            // through those events.
            List<String> suggestions = server.getCommandMap().tabComplete(player, parts[2].substring(1));
            server.print("[tab] " + (suggestions == null ? "" : String.join(", ", suggestions)));
        });
    }

    private void join(String name, Locale locale) {
        StandInProfile profile = new StandInProfile(StandInServer.offlineUuid(name), name);
        AsyncPlayerPreLoginEvent pre = asyncCall(() -> server.preLogin(profile));
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            server.print("[" + name + "] kicked: " + Text.plain(pre.kickMessage()));
            return;
        }
        // The player joins with the profile pre-login left (a plugin may set another name or skin).
        main(() -> server.login(pre.getPlayerProfile(), locale));
    }

    private void click(StandInPlayer player, int rawSlot, String kind) {
        InventoryView view = player.getOpenInventory();
        if (rawSlot < 0 || rawSlot >= view.countSlots()) {
            server.print("[" + player.getName() + "] no slot " + rawSlot + " in the open inventory");
            return;
        }
        ClickType type = switch (kind.toLowerCase(Locale.ROOT)) {
            case "right" -> ClickType.RIGHT;
            case "shift-left" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            default -> ClickType.LEFT;
        };
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type, -1);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view) return;
        ItemStack current = view.getItem(rawSlot);
        if (type.isShiftClick()) {
            if (current == null) return;
            var other = rawSlot < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
            view.setItem(rawSlot, null);
            other.addItem(current).values().forEach(rest -> view.setItem(rawSlot, rest));
        } else {
            // Any click that is not a shift-click swaps the whole cursor stack with the whole
            // slot, so a right click acts like a left click. In the game, a right click picks up
            // half a stack or places one item, and equal items are merged into one stack.
            ItemStack cursor = player.getItemOnCursor();
            view.setItem(rawSlot, cursor.isEmpty() ? null : cursor);
            player.setItemOnCursor(current);
        }
    }

    private void shoot(StandInPlayer player, String kind) {
        EntityType type;
        try {
            type = EntityType.valueOf(kind.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            server.print("No projectile " + kind);
            return;
        }
        var eye = player.getEyeLocation();
        StandInEntity.ProjectileEntity projectile = switch (type) {
            case ARROW, SPECTRAL_ARROW, TRIDENT -> new StandInEntity.ArrowEntity(server, type, eye);
            case FISHING_BOBBER -> new StandInEntity.FishHookEntity(server, eye);
            case SNOWBALL, EGG, ENDER_PEARL -> new StandInEntity.ProjectileEntity(server, type, eye);
            default -> null;
        };
        if (projectile == null) {
            server.print("No projectile " + kind);
            return;
        }
        projectile.setShooter(player);
        projectile.setVelocity(eye.getDirection().multiply(1.5));
        ((StandInWorld) player.getWorld()).launch(projectile);
    }

    // ------------------------------------------------------------------ helpers

    private static String arg(String[] words, int index) {
        if (index >= words.length) throw new IllegalArgumentException("missing argument " + index + " in: " + String.join(" ", words));
        return words[index];
    }

    private static Locale locale(String text) { return Locale.forLanguageTag(text.replace('_', '-')); }

    private StandInPlayer online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) server.print("No player " + name + " online");
        return (StandInPlayer) player;
    }

    private void withPlayer(String[] words, int index, Consumer<StandInPlayer> action) {
        StandInPlayer player = online(arg(words, index));
        if (player != null) main(() -> action.accept(player));
    }

    private void main(Runnable action) {
        server.callOnMain(() -> {
            action.run();
            return null;
        });
    }

    private void asyncRun(Runnable action) {
        asyncCall(() -> {
            action.run();
            return null;
        });
    }

    private <T> T asyncCall(java.util.concurrent.Callable<T> action) {
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return action.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, connections).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        }
    }
}
