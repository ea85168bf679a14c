/*
 * A contract for one piece of player information: key and value must be implemented, while
 * profileLine and order default to nothing and zero. of builds an attribute from a plain function.
 * PlayerAttributes makes these calls and absorbs their failures.
 */
package net.torvaren.api.player;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.kyori.adventure.text.Component;

/**
 * One snippet of a player's public information, registered by whichever module knows it.
 *
 * <p>A failing attribute gets logged and skipped by the registry.
 *
 * @see PlayerAttributes
 * @see PlayerService#attributes()
 */
public interface PlayerAttribute {

    /** The stable handle, for example {@code level}, [a-z0-9_]{1,48}. */
    String key();

    /**
     * The value as plain text.
     *
     * @param viewer who is looking
     * @param target whose information this is
     * @return absent when there is no value
     */
    Optional<String> value(UUID viewer, NetworkPlayer target);

    /**
     * The value as a finished text line, empty by default.
     *
     * @param viewer who is looking
     * @param target whose information this is
     * @param locale the viewer's language
     */
    default Optional<Component> profileLine(UUID viewer, NetworkPlayer target, Locale locale) {
        // Empty by default, so attributes built with of() have no profile line and drop out of
        // PlayerAttributes.profileLines.
        return Optional.empty();
    }

    /** Where the attribute lands, smaller first, ties ordered by key. */
    default int order() {
        // Every attribute left at this default ties at 0 and is then sorted by key alone.
        return 0;
    }

    /**
     * An attribute from a plain value function.
     *
     * @param key the stable handle
     * @param value the value, null or empty answers as "no value"
     */
    static PlayerAttribute of(String key, Function<NetworkPlayer, String> value) {
        // The key is not validated here; PlayerAttributes.register checks it against its pattern.
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        return new PlayerAttribute() {
            @Override
            public String key() {
                return key;
            }

            @Override
            public Optional<String> value(UUID viewer, NetworkPlayer target) {
                // The viewer is ignored; a null or "" result becomes empty, but a blank " " is
                // passed through.
                return Optional.ofNullable(value.apply(target)).filter(text -> !text.isEmpty());
            }
        };
    }
}
