/*
 * Holds the audit, maintenance and notification services in static volatile fields that register
 * fills and unregister clears. The accessors wrap the current field in an Optional, so absence is
 * visible to callers. Torvaren.audit() and notifications() use missing() to turn absence into an
 * exception.
 */
package net.torvaren.api.admin;

import java.util.Optional;

/**
 * Holder of the network-operations services (audit trail, maintenance switches,
 * staff alerts).
 *
 * <p>Each service is registered at runtime and may be absent: ask for a specific
 * service, never assume.</p>
 */
public final class AdminApi {

    private static volatile AuditService audit;
    private static volatile MaintenanceService maintenance;
    private static volatile NotificationService notifications;

    private AdminApi() {
        throw new AssertionError();
    }

    /**
     * @return the audit trail; empty while none is registered
     */
    public static Optional<AuditService> audit() {
        return Optional.ofNullable(audit);
    }

    /**
     * @return the maintenance switches; empty while none are registered
     */
    public static Optional<MaintenanceService> maintenance() {
        return Optional.ofNullable(maintenance);
    }

    /**
     * @return staff alerts and staff chat; empty while none are registered
     */
    public static Optional<NotificationService> notifications() {
        return Optional.ofNullable(notifications);
    }

    /**
     * The failure thrown when a required admin service is not registered.
     */
    public static IllegalStateException missing() {
        // Returns the exception rather than throwing it, so it can serve as an orElseThrow
        // supplier, as in Torvaren.audit().
        return new IllegalStateException("The TORVAREN admin API is not available. "
                + "Declare TorvarenCore as a dependency of your plugin.");
    }

    /** Registers the services. */
    public static void register(AuditService audit,
                                MaintenanceService maintenance,
                                NotificationService notifications) {
        // Each field is written separately. Passing null for one argument leaves that service
        // absent, so its accessor answers empty while the others stay available.
        AdminApi.audit = audit;
        AdminApi.maintenance = maintenance;
        AdminApi.notifications = notifications;
    }

    /** Removes the services. */
    public static void unregister() {
        audit = null;
        maintenance = null;
        notifications = null;
    }
}
