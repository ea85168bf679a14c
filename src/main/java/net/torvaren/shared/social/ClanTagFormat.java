/*
 * Describes how a member's clan tag is shown and on which side of their name it goes. The compact
 * constructor fills a blank format and a null position with defaults, so every instance can
 * render. Rendering builds a component from the tag, coloured when ClanColors yields a colour, and
 * passes the format and placeholders to the TextFormatter. Position ids round-trip through id()
 * and byId.
 */
package net.torvaren.shared.social;

import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.social.Clan;
import net.torvaren.shared.text.TextFormatter;

/**
 * A member's own appearance: how their clan tag is rendered in chat and the
 * tablist, and on which side of their name.
 */
public record ClanTagFormat(String format, Position position, boolean chat, boolean tablist) {

    public static final String DEFAULT_FORMAT = "&7[&f%name%&7]";

    /**
     * Shows the tag after the name, in both chat and the tablist.
     */
    public static final ClanTagFormat DEFAULT =
            new ClanTagFormat(DEFAULT_FORMAT, Position.AFTER, true, true);

    public enum Position {
        BEFORE, AFTER;

        public String id() {
            // Lowercased constant name, such as "before", which byId always maps back to the same
            // constant.
            return name().toLowerCase(Locale.ROOT);
        }

        public static Optional<Position> byId(final String id) {
            if (id == null) {
                return Optional.empty();
            }
            // Input is stripped and lowercased in the root locale, so " Prefix " maps to BEFORE;
            // any other word, including an empty string, gives empty.
            return switch (id.strip().toLowerCase(Locale.ROOT)) {
                case "before", "prefix", "front", "vor", "vorne", "davor" -> Optional.of(BEFORE);
                case "after", "suffix", "behind", "nach", "hinten", "dahinter" -> Optional.of(AFTER);
                default -> Optional.empty();
            };
        }
    }

    public ClanTagFormat {
        // A null or blank format becomes DEFAULT_FORMAT, so format is never blank afterwards; the
        // chat and tablist flags are kept as given.
        format = format == null || format.isBlank() ? DEFAULT_FORMAT : format;
        position = position == null ? Position.AFTER : position;
    }

    public boolean before() {
        return position == Position.BEFORE;
    }

    /**
     * Renders the clan tag with this format: the coloured tag fills the
     * {@code name} and {@code tag} placeholders, the clan name fills {@code clan}.
     */
    public Component render(final TextFormatter formatter, final Clan clan) {
        // The clan must not be null; its tag, name and colour go to the raw-field overload.
        return render(formatter, clan.tag(), clan.name(), clan.color());
    }

    /** As {@link #render(TextFormatter, Clan)}, from the raw clan fields. */
    public Component render(final TextFormatter formatter, final String tag, final String clanName,
            final String color) {
        // When ClanColors.color gives no colour, the tag is shown uncoloured.
        final Component shown = ClanColors.color(color)
                .map(colour -> Component.text(tag, colour))
                .orElseGet(() -> Component.text(tag));
        // Both name and tag get the same component, so a format may use either one; the clan name
        // is inserted unparsed, and a null name becomes an empty string.
        return formatter.format(format,
                Placeholder.component("name", shown),
                Placeholder.component("tag", shown),
                Placeholder.unparsed("clan", clanName == null ? "" : clanName));
    }

}
