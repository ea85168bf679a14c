/*
 * Turns a configured map of stat name to PlaceholderAPI placeholder into numbers for one player.
 * read goes through the stats in the configured order. For each one it takes the expansion
 * identifier from the placeholder, asks the Resolver whether that expansion is loaded, and
 * resolves the text. It then rejects answers that still hold an unfilled placeholder and parses
 * the rest with the stat's StatFormat and the decimal style. A failure at any step drops only that
 * stat.
 */
package net.torvaren.core.stats;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import net.torvaren.api.stats.StatFormat;

/**
 * The stats a configuration borrows from PlaceholderAPI, and the reads that fill them.
 */
public final class PlaceholderStats {

    /** The line an expansion answers. */
    public interface Resolver {

        /** Whether the placeholder names an expansion that is loaded. Checked before anything else is asked of one. */
        boolean available(String placeholder);

        /** PlaceholderAPI's answer for the player, the text a player would see. */
        String resolve(UUID player, String text);

    }

    /** The placeholder's name inside {@code %identifier_parameters%}, but only when it has parameters to read. */
    private static final java.util.regex.Pattern PLACEHOLDER = java.util.regex.Pattern.compile("%([A-Za-z0-9]+)_[^%\\s]+%");

    /** Stat name to placeholder, the way the file writes it. */
    private final java.util.Map<String, String> placeholders;

    /** The format of each stat, used to parse its number. */
    private final java.util.function.Function<String, StatFormat> formats;

    /** How the file writes decimals. */
    private final net.torvaren.shared.stats.StatNumbers.Decimal decimal;

    public PlaceholderStats(final Map<String, String> placeholders, final java.util.function.Function<String, StatFormat> formats, final net.torvaren.shared.stats.StatNumbers.Decimal decimal) {
        // The copy keeps the given order and is wrapped, so placeholders() can hand it out without
        // callers changing it.
        this.placeholders = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(placeholders));
        this.formats = formats;
        // A null decimal style falls back to AUTO.
        this.decimal = decimal == null ? net.torvaren.shared.stats.StatNumbers.Decimal.AUTO : decimal;
    }

    /** The expansion a placeholder belongs to, lowercased. */
    public static Optional<String> identifier(final String placeholder) {
        if (placeholder == null) return Optional.empty();
        final java.util.regex.Matcher matcher = PlaceholderStats.PLACEHOLDER.matcher(placeholder);
        // Lowercased with the root locale so the check in unresolved matches whatever case the
        // file uses, as "%Vault_eco_balance%" gives "vault".
        return matcher.find() ? Optional.of(matcher.group(1).toLowerCase(java.util.Locale.ROOT)) : Optional.empty();
    }

    public boolean empty() { return this.placeholders.isEmpty(); }

    public Map<String, String> placeholders() { return this.placeholders; }

    /**
     * Fills every stat the player has a number for.
     *
     * <p>A placeholder that answers nothing usable is left out. Without a resolver nothing is read.</p>
     */
    public java.util.Map<String, Long> read(final UUID player, final Resolver resolver) {
        if (resolver == null || this.placeholders.isEmpty()) return java.util.Map.of();
        final java.util.Map<String, Long> values = new java.util.LinkedHashMap<>();
        this.placeholders.forEach((stat, placeholder) ->
                this.value(player, stat, placeholder, resolver).ifPresent(value -> values.put(stat, value)));
        return java.util.Collections.unmodifiableMap(values);
    }

    /** One stat's number, only when the placeholder answers a number. */
    private OptionalLong value(final UUID player, final String stat, final String placeholder, final Resolver resolver) {
        final Optional<String> identifier = PlaceholderStats.identifier(placeholder);
        if (identifier.isEmpty()) return OptionalLong.empty();
        // An expansion that is not loaded, or a resolver that throws, yields no value this time.
        final String resolved;
        try {
            if (!resolver.available(identifier.get())) return OptionalLong.empty();
            resolved = resolver.resolve(player, placeholder);
        } catch (final RuntimeException exception) {
            return OptionalLong.empty();
        }
        if (resolved == null || resolved.isBlank() || PlaceholderStats.unresolved(resolved, identifier.get())) return OptionalLong.empty();
        // The format is looked up per stat on every read; parse can still answer empty for text
        // that is not a number.
        return net.torvaren.shared.stats.StatNumbers.parse(resolved, this.formats.apply(stat), this.decimal);
    }

    /**
     * Whether the text still holds a placeholder of the expansion that was not filled.
     */
    private static boolean unresolved(final String resolved, final String identifier) {
        // For example, with identifier "vault", an answer of "%Vault_eco_balance%" returned
        // unchanged lowercases to contain "%vault_" and is rejected; any text holding that
        // sequence is rejected the same way.
        return resolved.toLowerCase(java.util.Locale.ROOT).contains("%" + identifier + "_");
    }

}
