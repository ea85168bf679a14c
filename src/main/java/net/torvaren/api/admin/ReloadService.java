package net.torvaren.api.admin;

import java.util.List;

import net.torvaren.api.event.Subscription;

/**
 * Re-reads the configuration of the registered parts without a restart.
 */
public interface ReloadService {

    /**
     * Registers a reloadable part.
     *
     * @param name       how the part is named in results
     * @param reloadable the part to re-read
     * @return the registration
     */
    Subscription register(String name, Reloadable reloadable);

    /** The registered parts. */
    List<String> parts();

    /** Re-reads every registered part. */
    ReloadResult reloadAll();
}
