/*
 * Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI: replaces every
 * %<identifier>_<params>% in a text through the registered expansions
 * (net.torvaren.stubs.papi.PlaceholderApiStandIn). A placeholder whose expansion is missing or
 * answers null stays as written.
 */
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.torvaren.stubs.papi.PlaceholderApiStandIn;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = PlaceholderApiStandIn.expansion(matcher.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(out).toString();
    }

    public static boolean isRegistered(String identifier) {
        return PlaceholderApiStandIn.expansion(identifier) != null;
    }
}
