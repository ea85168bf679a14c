/*
 * Validates one staff chat line in its compact constructor, treating null as empty and trimming
 * both fields before the length checks.
 */
package net.torvaren.api.admin;

/**
 * One line of network-wide staff chat.
 *
 * @param author  the speaker, trimmed
 * @param message the line, trimmed
 */
public record StaffChat(String author, String message) {

    /** Longest accepted author name. */
    public static final int MAX_AUTHOR = 32;

    /** Longest accepted message. */
    public static final int MAX_MESSAGE = 256;

    public StaffChat {
        author = author == null ? "" : author.trim();
        message = message == null ? "" : message.trim();
        // The checks run after trimming, so a whitespace-only author or message is rejected as
        // empty, and surrounding spaces do not count toward the limits.
        if (author.isEmpty() || author.length() > MAX_AUTHOR) {
            throw new IllegalArgumentException(
                    "a staff chat author needs 1 to " + MAX_AUTHOR + " characters");
        }
        if (message.isEmpty() || message.length() > MAX_MESSAGE) {
            throw new IllegalArgumentException(
                    "a staff chat message needs 1 to " + MAX_MESSAGE + " characters");
        }
    }
}
