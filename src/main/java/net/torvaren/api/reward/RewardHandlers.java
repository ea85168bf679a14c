/*
 * Maps normalised reward keys to custom handlers in a concurrent map, so handlers can register,
 * unregister and be looked up from different threads. register and find normalise keys the same
 * way.
 */
package net.torvaren.api.reward;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.torvaren.api.event.Subscription;

/** Verzeichnis der eigenen Belohnungshandler, je Schl&#252;ssel. */
public final class RewardHandlers {

    /** Kleinbuchstaben, Ziffern, {@code _} und {@code -}, hoechstens 32 Zeichen. */
    public static final Pattern ID =
            Pattern.compile("[a-z0-9][a-z0-9_-]{0,31}");

    private static final RewardHandlers GLOBAL = new RewardHandlers();

    private final Map<String, RewardHandler> handlers = new ConcurrentHashMap<>();

    /** Das globale Verzeichnis. */
    public static RewardHandlers global() {
        return GLOBAL;
    }

    /**
     * Bedient einen Schl&#252;ssel.
     *
     * @return die Anmeldung, ueber die sich der Handler wieder abmeldet.
     */
    public Subscription register(String key, RewardHandler handler) {
        // A null key becomes the empty string, which the pattern rejects. " Gem-Bonus " becomes
        // "gem-bonus" and matches, while "_gem" fails because the first character must be a letter
        // or digit.
        var id = key == null ? "" : key.strip().toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches()) {
            throw new IllegalArgumentException(
                    "'" + key + "' is no reward id, use " + ID.pattern());
        }
        Objects.requireNonNull(handler, "handler");
        // A second handler for the same id replaces the first without error.
        handlers.put(id, handler);
        // remove(id, handler) removes the entry only while this handler is still mapped, so an old
        // subscription cannot remove a handler that replaced it later.
        return () -> handlers.remove(id, handler);
    }

    /** Der Handler hinter einem Schl&#252;ssel. */
    public Optional<RewardHandler> find(String key) {
        return key == null ? Optional.empty()
                : Optional.ofNullable(handlers.get(key.strip().toLowerCase(Locale.ROOT)));
    }

    /** Die Schl&#252;ssel, die Handler haben. */
    public Set<String> ids() {
        // Returns an immutable snapshot that later registrations do not change.
        return Set.copyOf(new TreeSet<>(handlers.keySet()));
    }
}
