/*
 * Wires the Paper plugin's services into Guice. A few direct bindings are followed by provider
 * methods that read settings files from the plugin data folder and expose parts of one shared
 * CoreServices. Most providers are singletons, so each file is read and each service built once
 * per injector. Unscoped providers such as localeService forward to CoreServices on every
 * injection. CoreConfig is loaded first and feeds ModuleState, which decides the queue connector
 * and the nick layer when they are built.
 */
package net.torvaren.core;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.torvaren.api.Torvaren;
import net.torvaren.api.brand.Branding;
import net.torvaren.api.economy.EconomyService;
import net.torvaren.api.event.EventBus;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.messaging.MessageBus;
import net.torvaren.api.nick.NickService;
import net.torvaren.api.player.PlayerService;
import net.torvaren.api.player.RankSources;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.queue.QueueApi;
import net.torvaren.api.server.NetworkConnector;
import net.torvaren.api.server.ServerDirectory;
import net.torvaren.core.config.GameStateSettings;
import net.torvaren.core.config.MenuSettings;
import net.torvaren.core.config.RankDisplayHolder;
import net.torvaren.core.config.RankDisplaySettings;
import net.torvaren.core.config.VanishSettings;
import net.torvaren.core.network.PaperConnectorTransport;
import net.torvaren.core.nick.FakeRankFormat;
import net.torvaren.core.nick.NickManager;
import net.torvaren.core.nick.NickRankFormatProvider;
import net.torvaren.core.nick.NickRegistry;
import net.torvaren.core.nick.NickSettings;
import net.torvaren.core.nick.NickStore;
import net.torvaren.core.permission.PermissionSnapshots;
import net.torvaren.core.player.PaperPlayerService;
import net.torvaren.core.rank.DefaultRankFormatProvider;
import net.torvaren.core.rank.ExternalRankFormatProvider;
import net.torvaren.core.rank.LuckPermsRankFormatProvider;
import net.torvaren.core.rank.RankDisplayProvider;
import net.torvaren.core.rank.RankFormatProvider;
import net.torvaren.core.reward.DailyRewardSettings;
import net.torvaren.core.stats.StatsSettings;
import net.torvaren.shared.chatfilter.ChatFilterSettings;
import net.torvaren.shared.config.ConfigLoader;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.config.PlatformSettings;
import net.torvaren.shared.platform.CoreServices;
import net.torvaren.shared.server.YamlServerDirectory;
import net.torvaren.shared.status.NetworkStatusService;
import net.torvaren.shared.status.QueueingConnector;
import net.torvaren.shared.status.SelectingConnector;
import net.torvaren.shared.status.SimpleGameStateService;
import net.torvaren.shared.storage.ProfileRepository;
import net.torvaren.shared.text.TextFormatter;

/**
 * Binds the TORVAREN core services for the Paper plugin.
 */
public final class CoreModule extends AbstractModule {

    private final TorvarenCorePlugin plugin;

    public CoreModule(TorvarenCorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    protected void configure() {
        // Binding the existing plugin instance lets injected classes receive the running plugin.
        bind(TorvarenCorePlugin.class).toInstance(plugin);
        // Interface-to-implementation bindings: requests for NickService or PlayerService get
        // NickManager or PaperPlayerService, built by Guice.
        bind(NickService.class).to(NickManager.class);
        bind(PlayerService.class).to(PaperPlayerService.class);
    }

    @Provides
    @Singleton
    CoreConfig config() {
        // Reads config.yml from the data folder together with CoreModules.ALL; as a singleton this
        // happens once per injector, and other providers take CoreConfig as a parameter.
        return ConfigLoader.load(configPath(), CoreModules.ALL);
    }

    /** Starts the shared services. */
    @Provides
    @Singleton
    CoreServices coreServices(CoreConfig config, ExecutorService executor) {
        // Started once because of the singleton scope, with the shared virtual-thread executor and
        // the data folder; the unscoped providers below all read from this one instance.
        return CoreServices.start(config, dataDirectory(), executor);
    }

    /** Reconciles the module toggles with the plugins actually installed. */
    @Provides
    @Singleton
    ModuleState moduleState(CoreConfig config) {
        // The predicate asks the server's plugin manager by name; since the result is a singleton,
        // plugins loaded after ModuleState is first injected do not change it.
        return ModuleState.compute(config, name -> plugin.getServer().getPluginManager().getPlugin(name) != null);
    }

    /** The menu settings from config.yml. */
    @Provides
    @Singleton
    MenuSettings menuSettings(CoreConfig config) {
        return MenuSettings.load(configPath());
    }

    @Provides
    Branding branding(CoreConfig config) {
        // Unscoped: every injection asks the config for its branding again.
        return config.branding();
    }

    /** The shared locale service. */
    @Provides
    LocaleService localeService(CoreServices services) {
        // Unscoped delegates like this one return whatever CoreServices holds, so the single
        // instance lives in CoreServices, not in this module.
        return services.locale();
    }

    /** The shared profile repository. */
    @Provides
    ProfileRepository profileRepository(CoreServices services) {
        return services.repository();
    }

    /** The shared profile service. */
    @Provides
    ProfileService profileService(CoreServices services) {
        return services.profiles();
    }

    /** The shared economy service. */
    @Provides
    EconomyService economyService(CoreServices services) {
        return services.economy();
    }

    /** The shared message bus. */
    @Provides
    MessageBus messageBus(CoreServices services) {
        return services.messageBus();
    }

    /** The shared event bus. */
    @Provides
    EventBus eventBus(CoreServices services) {
        return services.events();
    }

    /** The shared text formatter. */
    @Provides
    TextFormatter textFormatter(CoreServices services) {
        return services.formatter();
    }

    /** The registered servers, read from servers.yml. */
    @Provides @Singleton
    ServerDirectory serverDirectory() {
        // Reads servers.yml from the plugin data folder, next to config.yml.
        return new YamlServerDirectory(dataDirectory().resolve("servers.yml"));
    }

    /** The status of the registered servers. */
    @Provides @Singleton
    NetworkStatusService networkStatus(ServerDirectory directory, MessageBus messageBus, ExecutorService executor) {
        // Uses the same executor as CoreServices, so status work also runs on virtual threads.
        return new NetworkStatusService(directory, messageBus, executor);
    }

    /** The game state settings from config.yml. */
    @Provides @Singleton
    GameStateSettings gameStateSettings(CoreConfig config) {
        return GameStateSettings.load(configPath());
    }

    /** The vanish settings from config.yml. */
    @Provides @Singleton
    VanishSettings vanishSettings(CoreConfig config) {
        return VanishSettings.load(configPath());
    }

    /** The nick settings from nick.yml, loaded once. */
    @Provides @Singleton
    NickSettings nickSettings() {
        return NickSettings.load(dataDirectory().resolve("nick.yml"));
    }

    /** The chat filter settings from chat-filter.yml, loaded once. */
    @Provides @Singleton
    ChatFilterSettings chatFilterSettings() {
        return ChatFilterSettings.load(dataDirectory().resolve("chat-filter.yml"), false);
    }

    /** The stats settings from stats.yml, loaded once. */
    @Provides @Singleton
    StatsSettings statsSettings() {
        return StatsSettings.load(dataDirectory().resolve("stats.yml"));
    }

    /** The daily reward settings from daily-rewards.yml, loaded once. */
    @Provides @Singleton
    DailyRewardSettings dailyRewardSettings() {
        return DailyRewardSettings.load(dataDirectory().resolve("daily-rewards.yml"));
    }

    /** The nick store, backed by the shared documents. */
    @Provides
    @Singleton
    NickStore nickStore(CoreServices services) {
        // NickStore is built over the document store that CoreServices exposes.
        return new NickStore(services.documents());
    }

    @Provides @Singleton
    SimpleGameStateService gameStateService() {
        return new SimpleGameStateService();
    }

    /** Connects players to servers, through the queue service when the queue module is enabled. */
    @Provides @Singleton
    QueueingConnector queueingConnector(ServerDirectory directory, NetworkStatusService status, ModuleState modules) {
        // The queue flag is read once when this singleton is built and captured by the supplier;
        // when it is false, the connector always receives an empty Optional, even if a queue
        // service registers later.
        boolean queue = modules.enabled(CoreModules.QUEUE);
        // SelectingConnector sends through the Paper transport using the directory and status, and
        // QueueingConnector wraps it with the directory and the queue supplier.
        return new QueueingConnector(
                new SelectingConnector(directory, status, new PaperConnectorTransport(plugin)),
                directory, () -> queue ? QueueApi.service() : Optional.empty());
    }

    @Provides @Singleton
    NetworkConnector networkConnector(QueueingConnector connector) {
        // Exposes the same singleton QueueingConnector under the NetworkConnector interface, so
        // both keys share one instance.
        return connector;
    }

    @Provides @Singleton
    Torvaren torvaren(CoreServices services, ServerDirectory directory, NetworkStatusService status,
            SimpleGameStateService gameState, NetworkConnector connector) {
        // Built from the same singleton directory, status, game state and connector that other
        // classes receive, so the Torvaren facade and direct injection see identical objects.
        return services.torvaren(directory, status, gameState, connector);
    }

    @Provides
    MiniMessage miniMessage(CoreServices services) {
        return services.formatter().miniMessage();
    }

    /** One executor for async work, running each task on a virtual thread. */
    @Provides
    @Singleton
    ExecutorService executorService() {
        // Each submitted task gets a new virtual thread, so blocking work does not tie up a fixed
        // pool; as a singleton, all injected users share it.
        return Executors.newVirtualThreadPerTaskExecutor();
    }

    /**
     * Formats ranks — through LuckPerms when installed, else the plain permission
     * fallback — then, when nicks are enabled, shows a nicked player under their
     * fake rank, and finally applies the configured rank display.
     */
    @Provides
    @Singleton
    RankFormatProvider rankFormatProvider(
            LocaleService localeService,
            CoreServices services,
            PermissionSnapshots snapshots,
            ProfileService profiles,
            ModuleState modules,
            NickRegistry nicks,
            Provider<FakeRankFormat> fakeRank,
            RankDisplayHolder display) {
        // The fallback is always built, because the LuckPerms-based provider also takes it.
        DefaultRankFormatProvider fallback = new DefaultRankFormatProvider(localeService, snapshots, profiles);
        // The base is chosen by a plugin-manager lookup when this provider runs; with that plugin
        // present, the holder's luckPermsMeta setting is read once here.
        RankFormatProvider base = plugin.getServer().getPluginManager().getPlugin("LuckPerms") != null
                ? new LuckPermsRankFormatProvider(services.formatter(), fallback, display.get().luckPermsMeta())
                : fallback;
        // External rank sources wrap the base; the nick layer and the rank display follow.
        RankFormatProvider real = new ExternalRankFormatProvider(base, RankSources.global());
        // The nick layer wraps the full real chain, including external sources; FakeRankFormat
        // comes through a Provider, so it is only built when the layer asks for it.
        RankFormatProvider shown = modules.enabled(CoreModules.NICK)
                ? new NickRankFormatProvider(real, nicks, fakeRank)
                : real;
        // RankDisplayProvider is outermost and receives the holder itself rather than a single
        // RankDisplaySettings value.
        return new RankDisplayProvider(shown, display, services.formatter());
    }

    /** Holds the current rank display settings. */
    @Provides @Singleton
    RankDisplayHolder rankDisplayHolder(CoreConfig config) {
        // Starts the holder with settings parsed from config.yml and also gives it the path.
        return new RankDisplayHolder(configPath(), RankDisplaySettings.load(configPath()));
    }

    @Provides
    RankDisplaySettings rankDisplaySettings(RankDisplayHolder holder) {
        // Unscoped, so each injection takes the value the holder has at that moment; if the
        // holder's value changes, only later injections see it.
        return holder.get();
    }

    /** The platform settings from config.yml. */
    @Provides @Singleton
    PlatformSettings platformSettings(CoreConfig config) {
        return PlatformSettings.load(configPath());
    }

    private Path dataDirectory() {
        // All file providers resolve against this folder, so config.yml and the other yml files
        // sit side by side.
        return plugin.getDataFolder().toPath();
    }

    private Path configPath() {
        return dataDirectory().resolve("config.yml");
    }
}
