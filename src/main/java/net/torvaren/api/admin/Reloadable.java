package net.torvaren.api.admin;

/**
 * A part that can re-read its own configuration while the server runs.
 */
@FunctionalInterface
public interface Reloadable {

    /**
     * Re-reads the part's configuration.
     *
     * @throws Exception if the new configuration could not be taken over
     */
    void reload() throws Exception;
}
