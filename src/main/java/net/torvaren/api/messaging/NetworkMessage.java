package net.torvaren.api.messaging;

/**
 * A message received on the bus.
 *
 * <p>The payload stays a JSON string so each subscriber decodes it itself.
 *
 * @param id the message id
 * @param channel the channel the message arrived on
 * @param sourceServer the publishing server identity
 * @param timestamp publish time
 * @param payloadJson the channel-specific payload, still JSON-encoded
 */
public record NetworkMessage(
        String id, String channel, String sourceServer, long timestamp, String payloadJson) {}
