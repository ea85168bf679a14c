/*
 * Builds and owns the core services of one server from a config, a data directory and a shared
 * executor. Construction opens profile storage first, because the profile, economy, punishment,
 * report, audit and plugin data services are all built on its repository or document store. The
 * event bus is created before the services that receive it. The facade is assembled later from
 * these same instances plus server contexts supplied by the platform. Closing releases the message
 * bus first and then the storage.
 */
package net.torvaren.shared.platform;

import java.nio.file.Path;
import java.time.Clock;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import net.torvaren.api.Torvaren;
import net.torvaren.api.TorvarenSystems;
import net.torvaren.api.admin.AuditService;
import net.torvaren.api.economy.EconomyService;
import net.torvaren.api.event.EventBus;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.messaging.MessageBus;
import net.torvaren.api.moderation.PunishmentService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.server.GameStateService;
import net.torvaren.api.server.NetworkConnector;
import net.torvaren.api.server.ServerDirectory;
import net.torvaren.api.server.ServerStatusService;
import net.torvaren.api.storage.DataStorage;
import net.torvaren.shared.admin.AuditLog;
import net.torvaren.shared.admin.LocalAuditService;
import net.torvaren.shared.admin.ReportService;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.economy.DisabledEconomyService;
import net.torvaren.shared.economy.EconomyServiceImpl;
import net.torvaren.shared.event.SimpleEventBus;
import net.torvaren.shared.locale.BrandingTags;
import net.torvaren.shared.locale.YamlLocaleService;
import net.torvaren.shared.messaging.MessageBusFactory;
import net.torvaren.shared.moderation.DocumentPunishmentService;
import net.torvaren.shared.profile.ProfileServiceImpl;
import net.torvaren.shared.storage.DocumentStore;
import net.torvaren.shared.storage.PluginDataStorage;
import net.torvaren.shared.storage.ProfileRepository;
import net.torvaren.shared.storage.ProfileStorage;
import net.torvaren.shared.text.TextFormatter;

/**
 * The assembled core services.
 *
 * <p>{@link #start} opens the storage and builds the services, {@link #torvaren}
 * builds the facade, {@link #close} shuts down the message bus and the storage.
 */
public final class CoreServices implements AutoCloseable
{
    private final CoreConfig config;
    private final ProfileStorage storage;

    private final EventBus events;
    private final TextFormatter formatter;
    private final LocaleService locale;
    private final ProfileServiceImpl profiles;
    private final EconomyService economy;
    private final MessageBus messageBus;
    private final PunishmentService punishments;
    private final ReportService reports;
    private final AuditLog audit;
    private final AuditService auditService;
    private final DataStorage dataStorage;

    private CoreServices(CoreConfig config, Path dataDirectory, ExecutorService executor)
    {
        this.config = config;
        this.storage = ProfileStorage.create(config, dataDirectory);

        this.events = new SimpleEventBus();
        // The locale service formats with the branding-aware formatter.
        this.formatter = BrandingTags.formatter(config.branding());
        // The formatter is created before the locale service and kept in a field, so locale
        // messages and callers of formatter() use the same branding-aware instance.
        this.locale = new YamlLocaleService(dataDirectory, config.defaultLocale(), this.formatter);

        ProfileRepository repository = this.storage.repository();
        DocumentStore documents = this.storage.documents();
        this.profiles = new ProfileServiceImpl(repository, config.defaultLocale(), executor, this.events, documents);
        // When the economy system is switched off, a disabled implementation takes its place, so
        // economy() is never null and callers need no check.
        this.economy = config.systemEnabled("economy")
            ? new EconomyServiceImpl(repository, executor, config.currencies(), config.primaryCurrency(), this.events)
            : new DisabledEconomyService(); // economy system switched off

        this.messageBus = MessageBusFactory.create(config);

        // Punishments, reports and the audit log each get a UTC system clock, and they share the
        // executor and document store with the profile service.
        this.punishments = new DocumentPunishmentService(documents, executor, this.events, Clock.systemUTC());
        this.reports = new ReportService(documents, executor, Clock.systemUTC());
        this.audit = new AuditLog(documents, executor, Clock.systemUTC());
        this.auditService = new LocalAuditService(this.audit);
        this.dataStorage = new PluginDataStorage(documents, executor);
    }

    /**
     * This is the only way to create an instance, because the constructor is private; all services
     * are built on the calling thread before it returns.
     */
    public static CoreServices start(CoreConfig config, Path dataDirectory, ExecutorService executor)
    {
        return new CoreServices(config, dataDirectory, executor);
    }

    /**
     * Builds the facade from the core services and the platform-provided contexts.
     *
     * @param servers the server directory
     * @param serverStatus status of the own server
     * @param gameState game state of the own server
     * @param connector connects players to servers
     */
    public Torvaren torvaren(ServerDirectory servers, ServerStatusService serverStatus,
        GameStateService gameState, NetworkConnector connector)
    {
        // Each call builds a new facade that shares the same service instances; the set of enabled
        // systems is recomputed from the config at that moment.
        return new SimpleTorvaren(
            this.config.serverId(), this.config.branding(), this.profiles, this.economy,
            this.locale, this.messageBus, servers, serverStatus, gameState, connector,
            this.punishments, this.events, this.enabledSystems());
    }

    /** The systems switched on in the config. */
    public Set<String> enabledSystems()
    {
        // Keeps only names from the known system list that the config switches on, so an unknown
        // name in the config never appears; the result is unmodifiable and rebuilt on every call.
        return TorvarenSystems.ALL.stream()
            .filter(this.config::systemEnabled)
            .collect(Collectors.toUnmodifiableSet());
    }

    public CoreConfig config() { return this.config; }
    /**
     * Asks the storage for the repository on every call instead of caching it in a field.
     */
    public ProfileRepository repository() { return this.storage.repository(); }
    public EventBus events() { return this.events; }
    public TextFormatter formatter() { return this.formatter; }
    public LocaleService locale() { return this.locale; }
    public ProfileService profiles() { return this.profiles; }
    public EconomyService economy() { return this.economy; }
    public MessageBus messageBus() { return this.messageBus; }

    public PunishmentService punishments() { return this.punishments; }

    public ReportService reports() { return this.reports; }

    public AuditLog audit() { return this.audit; }

    public AuditService auditService() { return this.auditService; }

    public DataStorage dataStorage() { return this.dataStorage; }

    public DocumentStore documents() { return this.storage.documents(); }

    /** Updates the name index for the player. */
    public void rememberName(UUID uuid, String name)
    {
        this.profiles.rememberName(uuid, name);
    }

    @Override
    public void close()
    {
        this.messageBus.close();
        this.storage.close();
    }
}
