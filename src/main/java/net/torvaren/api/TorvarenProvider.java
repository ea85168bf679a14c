/*
 * Keeps one process-wide Torvaren in a volatile static field. The core sets it with register and
 * clears it with unregister, and callers read it through get or test for it with isAvailable.
 */
package net.torvaren.api;

/**
 * Static access to the central TORVAREN instance of the running process.
 */
public final class TorvarenProvider {

    /**
     * The field is volatile, so an instance registered on one thread is visible to readers on
     * other threads without locking.
     */
    private static volatile Torvaren instance;

    private TorvarenProvider() {
        throw new AssertionError();
    }

    /**
     * @return the central TORVAREN instance
     * @throws IllegalStateException if no instance is registered
     */
    public static Torvaren get() {
        // The field is read once into a local, so the null check and the return see the same value
        // even if unregister runs in between.
        Torvaren current = instance;
        if (current == null) {
            throw new IllegalStateException(
                    "TORVAREN is not enabled. Declare TorvarenCore as a dependency of your plugin.");
        }
        return current;
    }

    /** @return whether TORVAREN is loaded and ready to use. */
    public static boolean isAvailable() {
        return instance != null;
    }

    /**
     * Registers the instance of the running process.
     *
     * <p>A second call replaces the previous instance.</p>
     */
    public static void register(Torvaren provided) {
        instance = provided;
    }

    /** Removes the instance. */
    public static void unregister() {
        instance = null;
    }
}
