/*
 * Static helpers that turn component-formatted rank parts into a RankDisplay, deriving its text
 * label by serializing a component to plain text; the five-argument form reuses the prefix as the
 * label source.
 */
package net.torvaren.core.player;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.torvaren.api.player.RankDisplay;

/**
 * Builds {@link RankDisplay}s whose label is the plain text of a component.
 */
public final class RankDisplays {

    /**
     * Throwing keeps the holder uninstantiable, even through reflection.
     */
    private RankDisplays() {
        throw new AssertionError();
    }

    /** A display whose label is the prefix's own text. */
    public static RankDisplay of(
        final Component prefix,
        final Component suffix,
        final TextColor nameColor,
        final TextColor chatColor,
        final int weight
    ) {
        return of(prefix, prefix, suffix, nameColor, chatColor, weight);
    }

    public static RankDisplay of(
        final Component label,
        final Component prefix,
        final Component suffix,
        final TextColor nameColor,
        final TextColor chatColor,
        final int weight
    ) {
        return new RankDisplay(label(label), prefix, suffix, nameColor, chatColor, weight);
    }

    /** The stripped text of {@code prefix} without colour or decoration, or empty for null. */
    public static String label(final Component prefix) {
        if (prefix == null) {
            return "";
        }
        // Serialization drops colour and decoration, then strip trims surrounding whitespace, so a
        // coloured prefix reading "[Mod] " yields the label "[Mod]".
        return PlainTextComponentSerializer.plainText().serialize(prefix).strip();
    }
}
