/*
 * Unchecked exception carrying a storage failure's message together with its underlying cause.
 */
package net.torvaren.shared.storage;

/**
 * A storage operation failed. Always wraps the real cause.
 */
public final class StorageException extends RuntimeException {

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
