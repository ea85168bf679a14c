/*
 * Declares what a face provider must offer: asynchronous faces by player or from a Base64 textures
 * value, a synchronous default face, and a read of an already resolved face by string key. Only
 * lines is implemented here, and it is built entirely on face.
 */
package net.torvaren.api.skin;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

/**
 * Renders a player's skin face as chat symbols.
 */
public interface SkinFaces {

    /** The face of the given player, completed asynchronously. */
    CompletableFuture<ChatFace> face(UUID player);

    /**
     * A face from a Base64 {@code textures} value already in hand.
     *
     * @param owner the player the textures belong to, or {@code null} when unknown
     */
    CompletableFuture<ChatFace> fromTextures(String textures, UUID owner);

    /** The default face for a player, available without resolving a skin. */
    ChatFace defaultFace(UUID player);

    /** The face already resolved for the given key, if any. */
    Optional<ChatFace> cached(String name);

    /** The face as ready-to-render component rows, top-most row first. */
    default CompletableFuture<List<Component>> lines(UUID player) {
        // thenApply runs only when the face completes normally, so a failed lookup fails the
        // returned future too; rows use the default glyph.
        return face(player).thenApply(ChatFace::lines);
    }
}
