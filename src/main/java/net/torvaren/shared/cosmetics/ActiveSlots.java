/*
 * Resolves whether a cosmetic slot's effect is switched on for this server by checking, in order,
 * the category switch, a runtime override and the group match. The server and group names are
 * normalized once at construction, and the defaults are cleaned into a lowercase list without
 * blanks or duplicates. matches normalizes both sides again, so case and surrounding spaces never
 * affect a match. active reads state that set, reset and defaults may change from other threads.
 */
package net.torvaren.shared.cosmetics;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.torvaren.api.cosmetics.CosmeticSlot;

/**
 * Decides whether a slot's effect is switched on.
 *
 * <p>A slot is never active when its category is disabled. Otherwise an override set at runtime decides, and without
 * an override the server and the proxy group decide: the slot is active when the current server or current group
 * matches one of its category's group entries, or one of the default entries when the category carries none. The
 * literal {@code *} matches everything. An empty entry list matches nothing. The group entries hold group names and
 * server names interchangeably, so a server name may be written just like a group name.</p>
 *
 * <p>Overrides are kept in memory only.</p>
 *
 * <p>The defaults are volatile so they can be swapped while other threads read them, the overrides live in a
 * concurrent map.</p>
 */
public final class ActiveSlots {

    /**
     * Stored normalized; null or blank becomes the empty string.
     */
    private final String server;
    private final String group;
    /**
     * Always replaced as a whole list, never modified in place, so a reader sees either the old
     * list or the new one.
     */
    private volatile List<String> defaults;
    /**
     * A missing key means no override. ConcurrentHashMap rejects null keys, so override(null)
     * throws as well.
     */
    private final Map<CosmeticSlot, Boolean> overrides = new ConcurrentHashMap<>();

    /**
     * Creates the resolver for one server.
     *
     * @param server the current server's own name, blank or null for "none"
     * @param group the current proxy group, blank or null for "none"
     * @param defaults the default group entries, used for categories without their own
     */
    public ActiveSlots(String server, String group, List<String> defaults) {
        this.server = normalize(server);
        this.group = normalize(group);
        this.defaults = clean(defaults);
    }

    /**
     * Swaps the default group entries, keeps every override.
     *
     * @param groups the new defaults
     */
    public void defaults(List<String> groups) {
        this.defaults = clean(groups);
    }

    /**
     * Whether a slot's effect is active for this server, category switch first, override second, group match third.
     *
     * @param category the slot's config category
     * @return true when the slot is active here
     */
    public boolean active(CosmeticCategory category) {
        Objects.requireNonNull(category, "category");
        if (!category.enabled()) {
            return false;
        }
        Boolean override = overrides.get(category.slot());
        if (override != null) {
            return override;
        }
        // A category's own entries replace the defaults completely when present. They are not
        // cleaned here, but matches normalizes each one.
        return matches(category.groups().isEmpty() ? defaults : category.groups(), server, group);
    }

    /**
     * Overrides a slot for this server, in memory only.
     *
     * @param slot the slot
     * @param active true to force the effect on, false to force it off
     */
    public void set(CosmeticSlot slot, boolean active) {
        overrides.put(Objects.requireNonNull(slot, "slot"), active);
    }

    /**
     * Drops a slot's override, back to the configured groups.
     *
     * @param slot the slot
     */
    public void reset(CosmeticSlot slot) {
        overrides.remove(Objects.requireNonNull(slot, "slot"));
    }

    /**
     * The running override of a slot, empty when none is set.
     *
     * @param slot the slot
     * @return the override
     */
    public Optional<Boolean> override(CosmeticSlot slot) {
        return Optional.ofNullable(overrides.get(slot));
    }

    /**
     * The current proxy group, empty when none is configured.
     *
     * @return the group
     */
    public String group() {
        return group;
    }

    /**
     * Whether a group entry list matches a server and a group, the literal {@code *} matches everything.
     *
     * @param groups the entries
     * @param server the current server
     * @param group the current group
     * @return true when one entry matches
     */
    public static boolean matches(List<String> groups, String server, String group) {
        // Example: entries " Lobby " and "survival", server "lobby-1", group "LOBBY". " Lobby "
        // normalizes to "lobby", which equals the group, so the result is true.
        String serverName = normalize(server);
        String groupName = normalize(group);
        for (String entry : groups) {
            String value = normalize(entry);
            if (!value.isEmpty() && (value.equals("*") || value.equals(groupName) || value.equals(serverName))) {
                return true;
            }
        }
        return false;
    }

    private static List<String> clean(List<String> groups) {
        // Drops entries that are blank after normalizing; distinct keeps the first occurrence and
        // preserves the order.
        return groups == null ? List.of()
                : groups.stream().map(ActiveSlots::normalize).filter(value -> !value.isEmpty()).distinct().toList();
    }

    private static String normalize(String value) {
        // Locale.ROOT keeps lowercasing the same whatever the JVM's default locale is.
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }
}
