/*
 * Applies the rank-display lines of config.yml to an inner provider. %rank% is the inner label
 * with the trailing trim characters and whitespace cut off, %prefix% the inner prefix; the prefix
 * is the before-name line and the label the alone line, both formatted by the shared formatter
 * with the settings the holder has at that moment. Suffix, colours and weight pass through
 * unchanged.
 */
package net.torvaren.core.rank;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.core.config.RankDisplayHolder;
import net.torvaren.core.config.RankDisplaySettings;
import net.torvaren.shared.text.PrefixStyle;
import net.torvaren.shared.text.TextFormatter;

import org.bukkit.entity.Player;

/** The configured rank display over another provider. */
public final class RankDisplayProvider implements RankFormatProvider {

    private final RankFormatProvider inner;
    private final RankDisplayHolder display;
    private final TextFormatter formatter;

    public RankDisplayProvider(RankFormatProvider inner, RankDisplayHolder display, TextFormatter formatter) {
        this.inner = inner;
        this.display = display;
        this.formatter = formatter;
    }

    @Override
    public Component prefix(Player player) {
        RankDisplaySettings settings = display.get();
        return line(settings.beforeName(), settings, inner.prefix(player), inner.label(player));
    }

    @Override
    public Component label(Player player) {
        RankDisplaySettings settings = display.get();
        return line(settings.alone(), settings, inner.prefix(player), inner.label(player));
    }

    @Override
    public Component suffix(Player player) {
        return inner.suffix(player);
    }

    @Override
    public TextColor chatColor(Player player) {
        return inner.chatColor(player);
    }

    @Override
    public NamedTextColor nameColor(Player player) {
        return inner.nameColor(player);
    }

    @Override
    public int weight(Player player) {
        return inner.weight(player);
    }

    private Component line(String line, RankDisplaySettings settings, Component prefix, Component label) {
        // "&cAdmin &8┃" as label gives the rank "Admin" in red.
        Component rank = PrefixStyle.trimTrailing(label, settings.trim());
        return formatter.format(line,
                Placeholder.component("prefix", prefix),
                Placeholder.component("rank", rank));
    }
}
