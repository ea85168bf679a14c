/*
 * Immutable message to be run through the chat filter. The constructor fills in an anonymous
 * sender, an empty name and the public channel when these are missing. The factories build public
 * or senderless text messages, and withText lets a filter produce a rewritten copy that goes
 * through the same normalization again.
 */
package net.torvaren.api.moderation;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * A message to be checked, with its sender and channel.
 *
 * @param sender     who said it, or {@link #NOBODY} for anything with no person behind it
 * @param senderName the sender's name, empty when unknown
 * @param channel    where it is going, {@link #PUBLIC} when none was given
 * @param text       what was said
 */
public record ChatMessage(UUID sender, String senderName, String channel, String text) {

    /** The public channel. */
    public static final String PUBLIC = "public";

    /** The private message channel. */
    public static final String PRIVATE = "private";

    /** The party channel. */
    public static final String PARTY = "party";

    /** The sender of anything with no person behind it. */
    public static final UUID NOBODY = new UUID(0L, 0L);

    /** The channel for plain text with no sender. */
    public static final String TEXT = "text";

    public ChatMessage {
        // A null sender becomes NOBODY, so anonymous() also reports true for messages built
        // without a sender.
        sender = sender == null ? NOBODY : sender;
        senderName = senderName == null ? "" : senderName;
        // Channel ids are trimmed and lower-cased, so " Party " is stored as "party" and matches
        // PARTY. A null or blank channel becomes PUBLIC.
        channel = channel == null || channel.isBlank() ? PUBLIC : channel.trim().toLowerCase(Locale.ROOT);
        // Text is the only required field: null is rejected, while an empty string passes.
        Objects.requireNonNull(text, "text");
    }

    /** Someone saying something in public chat. */
    public static ChatMessage of(UUID sender, String senderName, String text) {
        return new ChatMessage(sender, senderName, PUBLIC, text);
    }

    /** Plain text with no sender. */
    public static ChatMessage text(String text) {
        return new ChatMessage(NOBODY, "", TEXT, text);
    }

    /** Whether no person is behind the message. */
    public boolean anonymous() {
        return NOBODY.equals(sender);
    }

    /** The same message carrying rewritten text. */
    public ChatMessage withText(String replaced) {
        // Reruns the constructor, so a null replacement throws and the channel stays normalized.
        return new ChatMessage(sender, senderName, channel, replaced);
    }
}
