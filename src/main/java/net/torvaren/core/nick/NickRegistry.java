/*
 * Maps player UUIDs to the Shown identity in a ConcurrentHashMap, and an entry's presence is what
 * being nicked means to this package. Reads are public, while put and remove are package-private,
 * so only code in this package changes who is disguised.
 */
package net.torvaren.core.nick;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Who wears a fake identity, and under which name. Kept in a thread-safe
 * map and not persisted.
 */
@Singleton
public final class NickRegistry {

    /** What the world currently shows as a player's identity: a name plus its skin source. */
    public record Shown(String nick, String realName, String skin) {
    }

    private final Map<UUID, Shown> shown = new ConcurrentHashMap<>();

    public boolean nicked(UUID player) {
        return shown.containsKey(player);
    }

    public Optional<Shown> shown(UUID player) {
        return Optional.ofNullable(shown.get(player));
    }

    /** The wearer of a given fake name — case-insensitive. */
    public Optional<UUID> byNick(String nick) {
        if (nick == null) {
            return Optional.empty();
        }
        // This is a linear scan over all entries. If two wearers share a nick that differs only in
        // case, findFirst returns whichever the map iterates first.
        return shown.entrySet().stream()
                .filter(entry -> entry.getValue().nick().equalsIgnoreCase(nick))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    public Map<UUID, Shown> all() {
        // The result is an immutable snapshot, so later puts and removes do not show up in it.
        return Map.copyOf(shown);
    }

    void put(UUID player, Shown name) {
        // A second put for the same player replaces the earlier identity.
        shown.put(player, name);
    }

    void remove(UUID player) {
        shown.remove(player);
    }
}
