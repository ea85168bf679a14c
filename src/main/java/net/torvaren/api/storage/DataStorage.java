package net.torvaren.api.storage;

/**
 * Shared document storage behind TORVAREN. Each plugin works inside its own
 * {@link DataNamespace}.
 */
public interface DataStorage {

    /**
     * The namespace with the given name.
     *
     * @param plugin the namespace name
     * @return the handle to documents under that namespace
     */
    DataNamespace namespace(String plugin);
}
