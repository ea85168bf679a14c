/*
 * Stand-in for the PlaceholderAPI plugin: adds the plugin "PlaceholderAPI" to the stand-in server
 * and keeps the registered expansions by identifier (case-insensitive), which
 * me.clip.placeholderapi.PlaceholderAPI resolves through.
 */
package net.torvaren.stubs.papi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.torvaren.stubs.server.StandInServer;

public final class PlaceholderApiStandIn {

    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderApiStandIn() {
    }

    /** Adds the plugin "PlaceholderAPI" to the server, with no expansion registered yet. */
    public static void install(StandInServer server) {
        EXPANSIONS.clear();
        server.addPlugin("PlaceholderAPI");
    }

    /** Registers the expansion under its identifier; false when the identifier is taken. */
    public static boolean register(PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(key(expansion.getIdentifier()), expansion) == null;
    }

    /** Removes the expansion; false when it was not the one registered under its identifier. */
    public static boolean unregister(PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(key(expansion.getIdentifier()), expansion);
    }

    /** The expansion registered under the identifier, or null. */
    public static PlaceholderExpansion expansion(String identifier) {
        return EXPANSIONS.get(key(identifier));
    }

    private static String key(String identifier) {
        return identifier.toLowerCase(Locale.ROOT);
    }
}
