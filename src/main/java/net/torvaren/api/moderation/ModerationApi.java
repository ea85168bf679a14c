/*
 * Static registry of the four moderation services. Each is held in its own volatile field, set by
 * the matching register method and read by callers as an Optional. Registering again replaces the
 * earlier service, and registering null empties that slot. unregister clears all four at once.
 */
package net.torvaren.api.moderation;

import java.util.Optional;

/**
 * Access to the shared moderation services. Each is absent until registered.
 *
 * @see ReportService
 * @see PunishmentTemplates
 */
public final class ModerationApi {

    /**
     * Volatile, so a service registered on one thread becomes visible to callers on other threads
     * without locking.
     */
    private static volatile ReportService reports;
    private static volatile PunishmentTemplates templates;
    private static volatile ChatFilterService chatFilter;
    private static volatile AltService alts;

    private ModerationApi() {
        throw new AssertionError();
    }

    /** The report service, present while registered. */
    public static Optional<ReportService> reports() {
        return Optional.ofNullable(reports);
    }

    /** The punishment templates, present while registered. */
    public static Optional<PunishmentTemplates> templates() {
        return Optional.ofNullable(templates);
    }

    /** The chat filter, present while registered. */
    public static Optional<ChatFilterService> chatFilter() {
        return Optional.ofNullable(chatFilter);
    }

    /**
     * Which accounts belong together, present while registered.
     */
    public static Optional<AltService> alts() {
        return Optional.ofNullable(alts);
    }

    /** Registers the report service. */
    public static void registerReports(ReportService service) {
        reports = service;
    }

    /** Registers the punishment templates. */
    public static void registerTemplates(PunishmentTemplates service) {
        templates = service;
    }

    /** Registers the chat filter. */
    public static void registerChatFilter(ChatFilterService service) {
        chatFilter = service;
    }

    /** Registers the alt service. */
    public static void registerAlts(AltService service) {
        alts = service;
    }

    /** Clears all registrations. */
    public static void unregister() {
        // Clears every slot together; registering null is the only way to empty a single one.
        reports = null;
        templates = null;
        chatFilter = null;
        alts = null;
    }
}
