/*
 * Starts and stops the core plugin on a Bukkit/Paper server. onLoad reads the config by itself so
 * it can register the Vault economy bridge. onEnable builds a Guice injector and then goes module
 * by module: it registers listeners, binds each plugin.yml command or removes it, starts timers
 * and optional services, and publishes the APIs and Bukkit services. Every component that was
 * started is kept in a field so onDisable can stop it. onDisable finishes by saving the online
 * profiles, draining the shared executor and closing the core services; components of disabled
 * modules stay null and every later use checks for that.
 */
package net.torvaren.core;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.torvaren.api.Torvaren;
import net.torvaren.api.TorvarenProvider;
import net.torvaren.api.admin.PlatformApi;
import net.torvaren.api.cosmetics.CosmeticApi;
import net.torvaren.api.cosmetics.CosmeticService;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.economy.EconomyService;
import net.torvaren.api.joinme.JoinMeApi;
import net.torvaren.api.joinme.JoinMeService;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.nick.NickService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.social.SocialApi;
import net.torvaren.core.admin.TorvarenCommand;
import net.torvaren.core.bridge.PlaceholderBridge;
import net.torvaren.core.bridge.VaultBridge;
import net.torvaren.core.chat.AsyncChatListener;
import net.torvaren.core.chat.ChatDecorations;
import net.torvaren.core.chatfilter.PaperChatFilter;
import net.torvaren.core.command.BalanceCommand;
import net.torvaren.core.command.EconomyCommand;
import net.torvaren.core.command.LevelCommand;
import net.torvaren.core.config.CoreConfigComments;
import net.torvaren.core.config.RankDisplaySettings;
import net.torvaren.core.cosmetics.CosmeticsCommand;
import net.torvaren.core.cosmetics.PaperCosmetics;
import net.torvaren.core.essentials.EssentialsCommands;
import net.torvaren.core.gui.MenuService;
import net.torvaren.core.joinme.JoinMeCommand;
import net.torvaren.core.joinme.PaperJoinMe;
import net.torvaren.core.moderation.ModerationChannel;
import net.torvaren.core.moderation.MuteListener;
import net.torvaren.core.moderation.NetExecListener;
import net.torvaren.core.moderation.OperatorReporter;
import net.torvaren.core.network.ArrivalTracker;
import net.torvaren.core.network.GameStateMotdListener;
import net.torvaren.core.network.HeartbeatTask;
import net.torvaren.core.network.NetworkCommand;
import net.torvaren.core.network.PlayCommand;
import net.torvaren.core.network.QueueBypassListener;
import net.torvaren.core.nick.NickCommand;
import net.torvaren.core.nick.NickListener;
import net.torvaren.core.nick.NickManager;
import net.torvaren.core.nick.RealnameCommand;
import net.torvaren.core.nick.UnnickCommand;
import net.torvaren.core.platform.PlatformFeatures;
import net.torvaren.core.player.PaperPlayers;
import net.torvaren.core.profile.ConnectionListener;
import net.torvaren.core.rank.MissingLuckPermsCommand;
import net.torvaren.core.rank.RankCommand;
import net.torvaren.core.remote.BackendApis;
import net.torvaren.core.reward.DailyCommand;
import net.torvaren.core.reward.PaperDailyRewards;
import net.torvaren.core.reward.VoteRewards;
import net.torvaren.core.scoreboard.SidebarManager;
import net.torvaren.core.social.BackendSocial;
import net.torvaren.core.social.ClanMirror;
import net.torvaren.core.social.ClanTags;
import net.torvaren.core.social.SocialClient;
import net.torvaren.core.staff.StaffModeCommand;
import net.torvaren.core.staff.StaffModeService;
import net.torvaren.core.stats.PaperStats;
import net.torvaren.core.stats.StatsCommand;
import net.torvaren.core.tablist.TablistManager;
import net.torvaren.core.task.PeriodicSaveTask;
import net.torvaren.core.vanish.InventoryInspector;
import net.torvaren.core.vanish.VanishCommand;
import net.torvaren.core.vanish.VanishListener;
import net.torvaren.shared.config.ConfigLoader;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.platform.CoreServices;
import net.torvaren.shared.status.NetworkStatusService;

import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class TorvarenCorePlugin extends JavaPlugin {

    private static final long SAVE_INTERVAL_TICKS = 6000; // 5 minutes
    /**
     * Used twice in onDisable, first to wait for profile saves and then to wait for executor
     * termination, so a shutdown can block for up to 15 + 15 = 30 seconds.
     */
    private static final long SHUTDOWN_SAVE_TIMEOUT_SECONDS = 15;
    private static final long HEARTBEAT_INTERVAL_TICKS = 100; // 5 sec
    private static final long STATUS_INTERVAL_TICKS = 200; // 10 sec

    /**
     * Created in onEnable and set back to null at the end of onDisable; onDisable checks it
     * because Bukkit can call onDisable after an enable that failed before the injector existed.
     */
    private Injector injector;
    private SidebarManager sidebarManager;
    private TablistManager tablistManager;
    private BukkitTask saveTask;
    /**
     * Both stay null unless the network-status system is enabled; onDisable cancels whichever is
     * set.
     */
    private BukkitTask heartbeatTask, statusTask;
    private PlaceholderBridge placeholderBridge;
    private VanishListener vanishListener;
    /**
     * Holds the balance and per-currency commands that are added to the command map at runtime
     * rather than declared in plugin.yml, so onDisable can take them out again.
     */
    private final List<Command> balanceCommands = new ArrayList<>();
    /**
     * Null when the nick module is off; it is still passed to PlaceholderBridge and BackendApis,
     * which then receive null.
     */
    private NickManager nickManager;
    private PaperStats stats;
    private PaperDailyRewards dailyRewards;
    private VoteRewards voteRewards;
    private PaperJoinMe joinMe;
    private PaperCosmetics cosmetics;

    @Override
    public void onLoad() {
        // The injector only exists from onEnable on, so onLoad loads config.yml on its own to
        // decide whether the Vault bridge is wanted.
        CoreConfig config = ConfigLoader.load(getDataFolder().toPath().resolve("config.yml"),
            CoreModules.ALL);
        // The predicate passed here answers false for every module, and only the "vault" entry of
        // the resulting state is consulted.
        ModuleState modules = ModuleState.compute(config, module -> false);
        // Registration needs both the vault module and an available Vault; the boolean from
        // register only picks which log line is written.
        if (modules.enabled("vault") && VaultBridge.available(this)) {
            boolean modern = VaultBridge.register(this);
            getLogger().info(modern
                ? "Registered as Vault economy provider for the legacy and the VaultUnlocked API"
                : "Registered as Vault economy provider");
        }
    }

    @Override
    public void onEnable() {
        injector = Guice.createInjector(new CoreModule(this));
        CoreConfig config = injector.getInstance(CoreConfig.class);
        CoreServices services = injector.getInstance(CoreServices.class);
        ModuleState modules = injector.getInstance(ModuleState.class);
        Torvaren torvaren = injector.getInstance(Torvaren.class);
        PluginManager pluginManager = getServer().getPluginManager();

        if (modules.enabled("chat")) {
            pluginManager.registerEvents(injector.getInstance(AsyncChatListener.class), this);
        }
        // ConnectionListener and MenuService are registered whatever modules are enabled.
        pluginManager.registerEvents(injector.getInstance(ConnectionListener.class), this);
        pluginManager.registerEvents(injector.getInstance(MenuService.class), this);
        if (modules.enabled("economy-commands")) {
            // /economy comes from plugin.yml, while /balance and the currency commands are built
            // at runtime by registerBalanceCommands.
            registerCommand("economy", injector.getInstance(EconomyCommand.class));
            registerBalanceCommands(torvaren);
        } else {
            // A disabled module's command is removed from the command map rather than left
            // declared with no executor.
            removeCommand("economy");
        }

        // The outgoing BungeeCord channel is opened whether or not the network menu is enabled;
        // onDisable drops all outgoing channels in one call.
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
        if (modules.enabled("network-menu")) {
            registerCommand("network", injector.getInstance(NetworkCommand.class));
        } else {
            removeCommand("network");
        }

        getServer().getMessenger().registerOutgoingPluginChannel(this, "torvaren:moderation");
        // ModerationChannel handles the messages that arrive on the moderation channel; the
        // outgoing side is registered just above.
        getServer().getMessenger().registerIncomingPluginChannel(this, "torvaren:moderation",
            injector.getInstance(ModerationChannel.class));
        pluginManager.registerEvents(injector.getInstance(OperatorReporter.class), this);
        pluginManager.registerEvents(injector.getInstance(ArrivalTracker.class), this);
        pluginManager.registerEvents(injector.getInstance(SocialClient.class), this);
        registerCommand("torvaren", injector.getInstance(TorvarenCommand.class));
        if (modules.enabled("mute-enforcement")) {
            pluginManager.registerEvents(injector.getInstance(MuteListener.class), this);
        }
        if (modules.enabled("chat-filter")) {
            pluginManager.registerEvents(injector.getInstance(PaperChatFilter.class), this);
        }
        if (modules.enabled("vanish")) {
            // Kept in a field because it has start and stop; InventoryInspector is registered
            // alongside it but not kept.
            vanishListener = injector.getInstance(VanishListener.class);
            pluginManager.registerEvents(vanishListener, this);
            pluginManager.registerEvents(injector.getInstance(InventoryInspector.class), this);
            vanishListener.start();
            registerCommand("vanish", injector.getInstance(VanishCommand.class));
        } else {
            removeCommand("vanish");
        }
        if (modules.enabled("nick")) {
            nickManager = injector.getInstance(NickManager.class);
            pluginManager.registerEvents(injector.getInstance(NickListener.class), this);
            nickManager.start();
            // This check only writes advice to the log and changes nothing in TAB.
            if (pluginManager.getPlugin("TAB") != null) {
                getLogger().info("TAB is installed. Set its sorting-types to "
                    + "PLACEHOLDER_HIGH_TO_LOW:%torvaren_rank_weight% so nicked players sort "
                    + "by their fake rank instead of their real LuckPerms group.");
            }
            registerCommand("nick", injector.getInstance(NickCommand.class));
            registerCommand("unnick", injector.getInstance(UnnickCommand.class));
            registerCommand("realname", injector.getInstance(RealnameCommand.class));
        } else {
            removeCommand("nick");
            removeCommand("unnick");
            removeCommand("realname");
        }

        // Subscribing needs the message bus from CoreServices, so netexec also requires Redis to
        // be enabled in the config.
        if (modules.enabled("netexec") && config.redisEnabled()) {
            injector.getInstance(NetExecListener.class).subscribe(services.messageBus());
        }
        if (modules.enabled("queue")) {
            pluginManager.registerEvents(injector.getInstance(QueueBypassListener.class), this);
        }
        if (modules.enabled("play-command")) {
            registerCommand("play", injector.getInstance(PlayCommand.class));
        } else {
            removeCommand("play");
        }
        if (modules.enabled("staff-mode")) {
            pluginManager.registerEvents(injector.getInstance(StaffModeService.class), this);
            registerCommand("mod", injector.getInstance(StaffModeCommand.class));
        } else {
            removeCommand("mod");
        }
        // /level needs both its module and the levels system
        if (modules.enabled("level-commands") && config.systemEnabled("levels")) {
            registerCommand("level", injector.getInstance(LevelCommand.class));
        } else {
            removeCommand("level");
        }
        if (modules.enabled("rank-commands")) {
            // Whether LuckPerms is present decides which executor is bound to /rank; both are
            // built directly with new rather than by the injector.
            registerCommand("rank", pluginManager.getPlugin("LuckPerms") != null
                ? new RankCommand(this, injector.getInstance(LocaleService.class),
                injector.getInstance(ProfileService.class),
                config)
                : new MissingLuckPermsCommand(injector.getInstance(LocaleService.class),
                injector.getInstance(ProfileService.class), config));
        } else {
            removeCommand("rank");
        }

        // Unlike the other modules, EssentialsCommands receives the enabled flag and handles both
        // cases itself.
        injector.getInstance(EssentialsCommands.class).install(modules.enabled("essentials"));

        if (modules.enabled("stats")) {
            stats = injector.getInstance(PaperStats.class);
            stats.start();
            registerCommand("stats", injector.getInstance(StatsCommand.class));
        } else {
            removeCommand("stats");
        }
        if (modules.enabled("daily-rewards")) {
            dailyRewards = injector.getInstance(PaperDailyRewards.class);
            dailyRewards.start();
            registerCommand("daily", injector.getInstance(DailyCommand.class));
        } else {
            removeCommand("daily");
        }

        if (config.systemEnabled("network-status")) {
            pluginManager.registerEvents(injector.getInstance(GameStateMotdListener.class), this);
            NetworkStatusService status = injector.getInstance(NetworkStatusService.class);
            // The heartbeat runs on the main thread starting 20 ticks after enable, and the status
            // refresh runs on an async thread starting 40 ticks after enable; with periods of 100
            // and 200 ticks, about two heartbeats pass per refresh.
            heartbeatTask = getServer().getScheduler().runTaskTimer(this,
                injector.getInstance(HeartbeatTask.class),
                20, HEARTBEAT_INTERVAL_TICKS);
            statusTask = getServer().getScheduler().runTaskTimerAsynchronously(this,
                status::refresh, 40, STATUS_INTERVAL_TICKS);
        }

        if (modules.enabled("sidebar")) {
            sidebarManager = injector.getInstance(SidebarManager.class);
            sidebarManager.start();
        }
        if (modules.enabled("tablist")) {
            tablistManager = injector.getInstance(TablistManager.class);
            tablistManager.start();
        }

        // The first save runs after a full interval rather than at enable, and it runs on the main
        // thread.
        saveTask = getServer().getScheduler().runTaskTimer(this,
            injector.getInstance(PeriodicSaveTask.class),
            SAVE_INTERVAL_TICKS, SAVE_INTERVAL_TICKS);

        // The APIs and services are published only after the listeners, commands and timers above
        // are in place.
        CoreApi.register(injector);
        TorvarenProvider.register(torvaren);
        injector.getInstance(PaperApis.class).register();
        getServer().getServicesManager().register(Torvaren.class, torvaren, this,
            ServicePriority.Normal);
        // The NickService is registered only when the nick module created a NickManager.
        if (nickManager != null) {
            getServer().getServicesManager().register(NickService.class, nickManager, this,
                ServicePriority.Normal);
        }
        injector.getInstance(BackendSocial.class).register();
        // This asks the injector for a TablistManager even when the tablist module is off, in
        // which case the field tablistManager stays null.
        registerClanTags();
        injector.getInstance(BackendApis.class).register(nickManager);
        if (modules.enabled("vote-rewards")) {
            voteRewards = injector.getInstance(VoteRewards.class);
            voteRewards.start();
        }
        if (modules.enabled("joinme")) {
            joinMe = injector.getInstance(PaperJoinMe.class);
            joinMe.start();
            // JoinMe is published twice, as a static API and as a Bukkit service; onDisable undoes
            // the static one itself and the service through unregisterAll.
            JoinMeApi.register(joinMe);
            getServer().getServicesManager().register(JoinMeService.class, joinMe, this,
                ServicePriority.Normal);
            registerCommand("joinme", injector.getInstance(JoinMeCommand.class));
        } else {
            removeCommand("joinme");
        }
        if (modules.enabled("cosmetics")) {
            cosmetics = injector.getInstance(PaperCosmetics.class);
            cosmetics.start();
            CosmeticApi.register(cosmetics);
            getServer().getServicesManager().register(CosmeticService.class, cosmetics, this,
                ServicePriority.Normal);
            registerCommand("cosmetics", injector.getInstance(CosmeticsCommand.class));
        } else {
            removeCommand("cosmetics");
        }
        injector.getInstance(PaperPlayers.class).enable();

        if (modules.enabled("placeholderapi") && pluginManager.getPlugin("PlaceholderAPI") != null) {
            // The nickManager passed here can be null, and the expansion version comes from the
            // plugin metadata.
            placeholderBridge = PlaceholderBridge.enable(torvaren, nickManager,
                services.formatter(), getPluginMeta().getVersion());
            getLogger().info("Registered PlaceholderAPI expansion %torvaren_...%");
        }
        // Resolved eagerly; the instance itself is not kept
        injector.getInstance(RankDisplaySettings.class);
        // PlatformFeatures is among the last components started, and onDisable stops it before the
        // players, tasks and managers.
        injector.getInstance(PlatformFeatures.class).start();

        // Reload hooks for the optional features, if a reload service is present
        if (joinMe != null) {
            // ifPresent means that without a reload service no hook is registered and nothing is
            // logged.
            PlatformApi.reloads()
                .ifPresent(reloads -> reloads.register("joinme", joinMe::reload));
        }
        if (cosmetics != null) {
            PlatformApi.reloads()
                .ifPresent(reloads -> reloads.register("cosmetics", cosmetics::reload));
        }

        // Runs after the config has been loaded and used, as the last step before the summary
        // logs.
        CoreConfigComments.apply(getDataFolder().toPath().resolve("config.yml"));

        // Systems are sorted so the log line has a stable order; modules are printed as
        // ModuleState returns them.
        getLogger().info("Enabled as '" + config.serverId() + "' with systems "
            + torvaren.enabledSystems().stream().sorted().toList()
            + " and modules " + modules.enabledModules());

        // Explains only the disabled modules that the config asked for
        modules.disabledReasons().forEach((module, reason) -> {
            if (config.moduleEnabled(module)) {
                getLogger().info("Module " + module + " is off because " + reason);
            }
        });
    }

    @Override
    public void onDisable() {
        // For each runtime command this detaches the command and then deletes every map entry that
        // points to this instance, plain label and prefixed label alike.
        for (Command command : balanceCommands) {
            command.unregister(getServer().getCommandMap());
            getServer().getCommandMap().getKnownCommands().values().removeIf(known -> known == command);
        }
        balanceCommands.clear();
        if (placeholderBridge != null) {
            placeholderBridge.disable();
            placeholderBridge = null;
        }
        if (cosmetics != null) {
            CosmeticApi.unregister();
            cosmetics.stop();
            cosmetics = null;
        }
        // One call removes every service this plugin registered: Torvaren, NickService,
        // JoinMeService and CosmeticService.
        getServer().getServicesManager().unregisterAll(this);
        SocialApi.unregister();
        PaperApis.unregister();
        if (injector != null) {
            injector.getInstance(PlatformFeatures.class).stop();
        }
        if (injector != null) {
            injector.getInstance(PaperPlayers.class).disable();
            injector.getInstance(BackendApis.class).unregister();
        }
        TorvarenProvider.unregister();
        CoreApi.unregister();
        // Cancels whichever of the two network-status timers exist; both are null when that system
        // was off.
        for (BukkitTask task : new BukkitTask[] { heartbeatTask, statusTask }) {
            if (task != null) {
                task.cancel();
            }
        }
        heartbeatTask = null;
        statusTask = null;
        if (vanishListener != null) {
            vanishListener.stop();
            vanishListener = null;
        }
        if (nickManager != null) {
            nickManager.stop();
            nickManager = null;
        }
        if (voteRewards != null) {
            voteRewards.stop();
            voteRewards = null;
        }
        if (joinMe != null) {
            JoinMeApi.unregister();
            joinMe.stop();
            joinMe = null;
        }
        if (dailyRewards != null) {
            dailyRewards.stop();
            dailyRewards = null;
        }
        if (stats != null) {
            stats.stop();
            stats = null;
        }
        // Unregisters all outgoing channels of this plugin at once, BungeeCord and the moderation
        // channel included.
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        if (tablistManager != null) {
            tablistManager.stop();
            tablistManager = null;
        }
        if (sidebarManager != null) {
            sidebarManager.stop();
            sidebarManager = null;
        }
        if (injector != null) {
            // Profiles are flushed before the executor is shut down and CoreServices is closed, so
            // both are still open while the unload futures are awaited.
            flushProfiles(injector.getInstance(ProfileService.class));
            shutdownExecutor(injector.getInstance(ExecutorService.class));
            injector.getInstance(CoreServices.class).close();
            injector = null;
        }
    }

    /**
     * Registers the clan tags on the tab list and in chat, and refreshes the tab list on the main
     * thread whenever the clans change.
     */
    private void registerClanTags() {
        // Both decorations are registered with 0 as their second argument, on the tab list and in
        // chat.
        var tags = injector.getInstance(ClanTags.class);
        var tablist = injector.getInstance(TablistManager.class);
        tablist.register(tags.tablist(), 0);
        injector.getInstance(ChatDecorations.class).register(tags.chat(), 0);
        // The change callback does not refresh directly; it schedules the refresh as a task on the
        // main thread.
        injector.getInstance(ClanMirror.class).onChange(() ->
            getServer().getScheduler().runTask(this, () -> {
                // Reads the field rather than the local tablist, so the refresh does nothing when
                // the tablist module is off or after onDisable has cleared it.
                if (tablistManager != null) tablistManager.refresh();
            }));
    }

    private void shutdownExecutor(ExecutorService executor) {
        // shutdown stops new submissions but lets queued tasks run; if they have not finished
        // after 15 seconds, shutdownNow interrupts them.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(SHUTDOWN_SAVE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before forcing the shutdown, so the caller can still see
            // the interruption.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    /** Unloads the profiles of all online players and waits a bounded time for them to be saved. */
    private void flushProfiles(ProfileService profiles) {
        // Each online player's unload yields a future, and they are collected into an array so
        // allOf can wait on all of them together.
        @SuppressWarnings("unchecked")
        var pending = (CompletableFuture<?>[]) getServer().getOnlinePlayers().stream()
                .map(player -> profiles.unload(player.getUniqueId()))
                .toArray(CompletableFuture[]::new);
        // With no players online there is nothing to wait for, so the method returns early.
        if (pending.length == 0) {
            return;
        }
        try {
            // Waits up to 15 seconds in total; a failed unload surfaces as an ExecutionException
            // and a slow one as a TimeoutException, and both are only logged so the rest of
            // onDisable still runs.
            CompletableFuture.allOf(pending)
                    .get(SHUTDOWN_SAVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            getLogger().warning("Interrupted while saving " + pending.length + " profiles on shutdown");
        } catch (ExecutionException | TimeoutException exception) {
            getLogger().warning("Could not save all profiles on shutdown: " + exception.getMessage());
        }
    }

    // registered at runtime: /balance plus one command per currency of the economy
    private void registerBalanceCommands(Torvaren torvaren) {
        // Adds nothing if the economy system is off, even when the economy-commands module is on.
        if (!torvaren.systemEnabled("economy")) {
            return;
        }
        EconomyService economy = torvaren.economy();
        List<BalanceCommand> commands = new ArrayList<>();
        // /balance gets the alias bal and a null currency; each currency command has no aliases,
        // and its label is the currency id, so a currency with id coins becomes /coins.
        commands.add(balanceCommand("balance", List.of("bal"), null));
        for (Currency currency : economy.currencies()) {
            commands.add(balanceCommand(currency.id(), List.of(), currency));
        }
        // The lowercased plugin name is the fallback prefix, which keeps each command reachable as
        // prefix:name.
        String prefix = getName().toLowerCase(Locale.ROOT);
        for (BalanceCommand command : commands) {
            Command existing = getServer().getCommandMap().getCommand(command.getName());
            // A clash is only logged and registration still goes ahead; the plain label stays with
            // the other plugin and the prefixed label is this command.
            if (existing != null) {
                getLogger().info("/" + command.getName() + " belongs to another plugin, "
                    + "the balance stays available as /" + prefix + ":" + command.getName());
            }
            getServer().getCommandMap().register(prefix, command);
            // Tracked after registration so onDisable removes exactly the commands that were
            // added.
            balanceCommands.add(command);
        }
    }

    /**
     * Every command receives the same services fetched from the injector, and the currency decides
     * what it reports, with null meaning the plain balance command.
     */
    private BalanceCommand balanceCommand(String name, List<String> aliases, Currency currency) {
        return new BalanceCommand(name, aliases, currency, this,
            injector.getInstance(ProfileService.class),
            injector.getInstance(Torvaren.class).economy(),
            injector.getInstance(LocaleService.class),
            injector.getInstance(CoreConfig.class));
    }

    public void removeCommand(String name) {
        PluginCommand command = getCommand(name);
        // A name not declared in plugin.yml is ignored here, whereas registerCommand throws for
        // it.
        if (command == null) return;
        command.unregister(getServer().getCommandMap());
        // Deletes every map entry that points to this command, including aliases and the prefixed
        // label, so the label becomes unknown to the server.
        getServer().getCommandMap().getKnownCommands().values()
            .removeIf(known -> known == command);
    }

    public void registerCommand(String name, TabExecutor executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            // Throwing here aborts onEnable, so every command bound in onEnable must be declared
            // in plugin.yml.
            throw new IllegalStateException("command " + name + " is missing from plugin.yml");
        }
        // The same object serves as both executor and tab completer, which is why a TabExecutor is
        // required.
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }
}
