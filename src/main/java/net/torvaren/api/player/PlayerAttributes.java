/*
 * A thread-safe registry that keeps attributes in a copy-on-write list, sorts a copy on each read
 * and runs every provider call through guarded, which turns exceptions and null Optionals into
 * absent values. Registration checks the key and rejects duplicates under a lock, and the returned
 * Subscription removes that exact instance. The reported set remembers which keys already logged a
 * failure, so a provider that keeps failing warns once; registering the key again resets this.
 */
package net.torvaren.api.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.torvaren.api.event.Subscription;

/**
 * The attribute registry reachable through {@link PlayerService#attributes()}.
 *
 * <p>A failing provider gets logged and skipped, nothing an attribute throws breaks a caller.
 */
public final class PlayerAttributes {

    /** Valid attribute keys: 1 to 48 lowercase letters, digits or underscores. */
    public static final Pattern KEY = Pattern.compile("[a-z0-9_]{1,48}");

    /**
     * Uses the JDK's System.Logger, so no logging library is needed.
     */
    private static final System.Logger LOGGER = System.getLogger("TORVAREN");

    /** Profile order: the declared order first, the key as the stable tiebreaker. */
    private static final Comparator<PlayerAttribute> ORDER = Comparator
            .comparingInt(PlayerAttribute::order).thenComparing(PlayerAttribute::key);

    /**
     * Copy-on-write lets readers iterate without a lock while register and removal change the
     * list.
     */
    private final List<PlayerAttribute> attributes = new CopyOnWriteArrayList<>();
    /**
     * Keys whose failure was already logged; a concurrent set because guarded may run on any
     * thread.
     */
    private final Set<String> reported = ConcurrentHashMap.newKeySet();

    /**
     * True when the key matches {@link #KEY}.
     *
     * @param key the handle
     */
    public static boolean validKey(String key) {
        // A null key gives false instead of throwing, and "Level" fails because the pattern allows
        // lowercase only.
        return key != null && KEY.matcher(key).matches();
    }

    /**
     * Registers an attribute and returns a {@linkplain Subscription} that removes it again.
     *
     * <p>An already taken key is an error rather than a silent replacement.
     *
     * @param attribute the attribute
     * @throws IllegalArgumentException on a malformed or already taken key
     */
    public Subscription register(PlayerAttribute attribute) {
        Objects.requireNonNull(attribute, "attribute");
        String key = attribute.key();
        if (!validKey(key)) {
            throw new IllegalArgumentException(
                    "attribute key '" + key + "' must match " + KEY.pattern());
        }
        // The lock makes the duplicate check and the add one step, so two concurrent registrations
        // of one key cannot both pass; readers never take it.
        synchronized (attributes) {
            if (get(key).isPresent()) {
                throw new IllegalArgumentException("attribute '" + key + "' is already registered");
            }
            attributes.add(attribute);
        }
        // Clears an earlier failure note for the key, so the new provider's first failure is
        // logged again.
        reported.remove(key);
        // Removes this instance only, outside the lock; after another attribute has taken the key,
        // calling it leaves that attribute in place.
        return () -> attributes.remove(attribute);
    }

    /**
     * The attribute under the key.
     *
     * @param key the handle, lowercased before matching
     */
    public Optional<PlayerAttribute> get(String key) {
        if (key == null) {
            return Optional.empty();
        }
        // Lowercasing lets "LEVEL" find the attribute registered as "level"; the first match is
        // the only one because register rejects duplicates.
        String wanted = key.toLowerCase(Locale.ROOT);
        return attributes.stream().filter(attribute -> attribute.key().equals(wanted)).findFirst();
    }

    /** Every registered attribute, in profile order. */
    public List<PlayerAttribute> all() {
        // Sorting a copy leaves the live list in registration order. For example, order/key pairs
        // 5/b, 0/z and 0/a come out as a, z, b.
        List<PlayerAttribute> sorted = new ArrayList<>(attributes);
        sorted.sort(ORDER);
        return List.copyOf(sorted);
    }

    /**
     * The value beneath the key, absent when none is provided or the provider fails.
     *
     * @param key the handle
     * @param viewer who is looking
     * @param target whose information this is
     */
    public Optional<String> value(String key, UUID viewer, NetworkPlayer target) {
        // An unknown key and a failing provider both give empty.
        return get(key).flatMap(attribute -> value(attribute, viewer, target));
    }

    /**
     * All values that answer, keyed by attribute, in profile order.
     *
     * @param viewer who is looking
     * @param target whose information this is
     */
    public Map<String, String> values(UUID viewer, NetworkPlayer target) {
        // The LinkedHashMap keeps profile order, and attributes without a value are left out
        // instead of being mapped to an empty string.
        Map<String, String> values = new LinkedHashMap<>();
        for (PlayerAttribute attribute : all()) {
            value(attribute, viewer, target)
                    .ifPresent(value -> values.put(attribute.key(), value));
        }
        return values;
    }

    /**
     * The finished profile line of the attribute under the key.
     *
     * @param key the handle
     * @param viewer who is looking
     * @param target whose information this is
     * @param locale the viewer's language
     */
    public Optional<Component> profileLine(String key, UUID viewer, NetworkPlayer target,
            Locale locale) {
        return get(key).flatMap(attribute -> profileLine(attribute, viewer, target, locale));
    }

    /**
     * All finished profile lines in profile order, keys in {@code skip} get left out.
     *
     * <p>Attributes with no line drop out of the list here.
     *
     * @param viewer who is looking
     * @param target whose information this is
     * @param locale the viewer's language
     * @param skip keys the caller presents on its own
     */
    public List<Component> profileLines(UUID viewer, NetworkPlayer target, Locale locale,
            Collection<String> skip) {
        List<Component> lines = new ArrayList<>();
        for (PlayerAttribute attribute : all()) {
            // Keys are compared exactly as given, without lowercasing; skip is only read once an
            // attribute exists.
            if (skip.contains(attribute.key())) {
                continue;
            }
            profileLine(attribute, viewer, target, locale).ifPresent(lines::add);
        }
        return List.copyOf(lines);
    }

    /**
     * Both private helpers send the interface call through guarded, so lookups by key and full
     * listings share one failure rule.
     */
    private Optional<String> value(PlayerAttribute attribute, UUID viewer, NetworkPlayer target) {
        return guarded(attribute, () -> attribute.value(viewer, target));
    }

    private Optional<Component> profileLine(PlayerAttribute attribute, UUID viewer,
            NetworkPlayer target, Locale locale) {
        return guarded(attribute, () -> attribute.profileLine(viewer, target, locale));
    }

    /**
     * Runs a provider call, a failure is logged once per key and turns into an absent value.
     */
    private <T> Optional<T> guarded(PlayerAttribute attribute, Supplier<Optional<T>> call) {
        try {
            Optional<T> result = call.get();
            // A provider that returns null instead of an Optional counts as having no value.
            return result == null ? Optional.empty() : result;
        } catch (RuntimeException | LinkageError e) {
            // add returns true only the first time for a key, so repeated failures log a single
            // warning until the key is registered again.
            if (reported.add(attribute.key())) {
                LOGGER.log(System.Logger.Level.WARNING,
                        "Player attribute '" + attribute.key() + "' failed", e);
            }
            return Optional.empty();
        }
    }
}
