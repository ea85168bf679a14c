/*
 * Computes the prefix, order weight and name color of a disguise from the fake rank settings, the
 * group it names and, optionally, a catalog of groups. A configured prefix overrides the group's
 * prefix and, when another group shows the same plain text, that group supplies the weight and
 * name color. Otherwise the named group supplies everything the settings leave open, and the name
 * color finally falls back to the prefix's last color or gray. The class only computes and keeps
 * no state.
 */
package net.torvaren.core.nick;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.torvaren.shared.text.PrefixStyle;
import net.torvaren.shared.text.TextFormatter;

/**
 * The fake rank as a player looks: which prefix, weight and name color a disguise gets.
 */
public final class FakeRankResolver {

    /** The default name color when neither the fake rank nor the disguised group provides one. */
    public static final NamedTextColor DEFAULT_COLOR = NamedTextColor.GRAY;

    /**
     * Blocks instantiation, including through reflection.
     */
    private FakeRankResolver() {
        throw new AssertionError();
    }

    /** The part of a LuckPerms group this computation needs. */
    public record GroupLook(String prefix, OptionalInt weight, String nameColor) {
    }

    /**
     * The disguise look: the prefix, its order weight and the color for the player's name.
     *
     * @param prefix    the prefix as configured or taken from the group
     * @param nameColor the color the name is drawn in
     */
    public record Look(Optional<String> prefix, int weight, NamedTextColor nameColor) {

        /** The prefix to disguise with; empty when there is none. */
        public String disguisePrefix() {
            // The empty string stands for no prefix.
            return prefix.orElse("");
        }

        /** The name of the name color. */
        public String disguiseColor() {
            // Looks up the name registered for the color in the named text color index.
            return NamedTextColor.NAMES.key(nameColor);
        }
    }

    /** Resolves the look without a group catalog to match a configured prefix against. */
    public static Look resolve(NickSettings.FakeRank settings, Optional<GroupLook> group) {
        // With an empty catalog no lookalike is found, so weight and color come from the named
        // group alone.
        return resolve(settings, group, List.of());
    }

    /**
     * Resolves the look. {@code group} is the LuckPerms group {@link NickSettings.FakeRank#group()}
     * names (empty when it does not exist); {@code groups} is the group catalog a configured prefix
     * is matched against.
     */
    public static Look resolve(NickSettings.FakeRank settings, Optional<GroupLook> group, List<GroupLook> groups) {
        // A null or blank configured prefix counts as none.
        Optional<String> override = nonBlank(settings.prefix());
        // A configured prefix takes weight and name color from the group showing the same prefix.
        Optional<GroupLook> source = override.flatMap(prefix -> lookalike(prefix, groups)).or(() -> group);
        // The prefix is the configured one, or else the named group's prefix if it is not blank;
        // it never comes from the lookalike group.
        Optional<String> prefix = override
                .or(() -> group.flatMap(look -> Optional.ofNullable(look.prefix())).flatMap(FakeRankResolver::nonBlank));
        // A negative configured weight means the weight is taken from the source group, and a
        // group without a weight counts as 0; for example, -1 with a group weight of 50 gives 50.
        int weight = settings.weight() >= 0 ? settings.weight()
                : source.map(look -> look.weight().orElse(0)).orElse(0);
        // A configured name color wins over the group's.
        NamedTextColor color = color(settings.nameColor())
                .or(() -> source.flatMap(look -> color(look.nameColor())))
                // Otherwise the last color in the prefix, reduced to the nearest named color.
                .or(() -> prefix.flatMap(PrefixStyle::lastColor).map(PrefixStyle::nearest))
                .orElse(DEFAULT_COLOR);
        return new Look(prefix, weight, color);
    }

    /**
     * The LuckPerms group whose prefix shows the same text as {@code configured}.
     *
     * <p>The comparison ignores formatting and case.
     */
    public static Optional<GroupLook> lookalike(String configured, List<GroupLook> groups) {
        // A prefix that shows no text once formatting is removed matches no group.
        String shown = shown(configured);
        if (shown.isEmpty()) {
            return Optional.empty();
        }
        // Groups without a prefix are skipped, and a group without a weight counts as 0 when
        // comparing.
        return groups.stream()
                .filter(group -> group.prefix() != null && shown(group.prefix()).equalsIgnoreCase(shown))
                // Among groups with the same prefix, the heaviest wins.
                .max(Comparator.comparingInt(group -> group.weight().orElse(0)));
    }

    /** The plain text a prefix shows, without formatting and surrounding whitespace. */
    static String shown(String raw) {
        // The raw text is formatted with the plain formatter, serialized back to plain text and
        // stripped, so formatting tags and outer whitespace do not affect comparisons.
        return PlainTextComponentSerializer.plainText().serialize(FORMATTER.format(raw)).strip();
    }

    private static final TextFormatter FORMATTER = TextFormatter.plain();

    /** The color a name color option names, reduced to the nearest named color. */
    public static Optional<NamedTextColor> color(String value) {
        // An unparseable or absent value gives empty, which lets the caller fall through to the
        // next color source.
        return PrefixStyle.parse(value).map(PrefixStyle::nearest);
    }

    private static Optional<String> nonBlank(String value) {
        // Treats null and whitespace-only values the same as missing.
        return value != null && !value.isBlank() ? Optional.of(value) : Optional.empty();
    }
}
