/*
 * Rank presentation data whose constructor fills in defaults, so label, prefix, suffix and name
 * colour are never null, while chatColor may stay null and is resolved through chatColorOr.
 */
package net.torvaren.api.player;

import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

/**
 * Presentation data of one rank: prefix, suffix, name colour and chat colour.
 *
 * @param label the rank label, empty for {@link #NONE}
 * @param prefix display parts for the front of the name, may be empty
 * @param suffix display parts after the name, may be empty
 * @param nameColor the colour of the name itself, white by default
 * @param chatColor an explicit chat colour, may be null
 * @param weight the rank weight
 */
public record RankDisplay(String label, Component prefix, Component suffix, TextColor nameColor,
        TextColor chatColor, int weight) {

    /** No rank: no label, prefix or suffix, a white name. */
    public static final RankDisplay NONE = new RankDisplay("", Component.empty(), Component.empty(),
            NamedTextColor.WHITE, null, 0);

    public RankDisplay {
        // The label is trimmed, so " Admin " is stored as "Admin".
        label = label == null ? "" : label.trim();
        prefix = prefix == null ? Component.empty() : prefix;
        suffix = suffix == null ? Component.empty() : suffix;
        nameColor = nameColor == null ? NamedTextColor.WHITE : nameColor;
    }

    /** Whether this differs from {@link #NONE}. */
    public boolean known() {
        // Compares all fields through record equality, so a rank with NONE's defaults but weight 1
        // counts as known.
        return !equals(NONE);
    }

    /** The chat colour, the given fallback when no explicit one was declared. */
    public TextColor chatColorOr(TextColor fallback) {
        // A null chat colour gives the caller's fallback, which may itself be null.
        return chatColor == null ? fallback : chatColor;
    }

    /** The name as a text component in the name colour. */
    public Component name(String name) {
        // A null name throws instead of being rendered.
        return Component.text(Objects.requireNonNull(name, "name"), nameColor);
    }
}
