/*
 * Static helper that turns a server status into a localized component by picking a message key
 * from its game state; the private constructor blocks instantiation.
 */
package net.torvaren.core.network;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.server.ServerStatus;

/**
 * Localized names for a server's game state.
 */
public final class GameStateNames {

    private GameStateNames() {
        throw new AssertionError();
    }

    /** The state in the viewer's language; a full server in a joinable state reads as full. */
    public static Component render(LocaleService locale, ServerStatus status, Locale target) {
        // Otherwise the key is the enum name in lower case, so UNKNOWN gives game-state.unknown;
        // Locale.ROOT keeps the lowercasing independent of the JVM's default locale.
        String key = status.full() && status.state().joinable()
                ? "game-state.full"
                : "game-state." + status.state().name().toLowerCase(Locale.ROOT);
        return locale.render(key, target);
    }
}
