/*
 * Connects TORVAREN to PlaceholderAPI in both directions. enable registers the torvaren
 * expansion, so other plugins can read its values, and points the shared formatter's expander at
 * PlaceholderAPI so formatted text resolves any placeholder. disable undoes both, so the instance
 * returned by enable must be kept for shutdown.
 */
package net.torvaren.core.bridge;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.torvaren.api.Torvaren;
import net.torvaren.api.nick.NickService;
import net.torvaren.api.player.PlayerApi;
import net.torvaren.shared.text.TextFormatter;

/**
 * Wires the TORVAREN PlaceholderAPI surface: registers the expansion and, in the same
 * step, routes the formatter's expander to PlaceholderAPI so text can use any
 * {@code %placeholder%}. All PAPI classes stay inside this bridge — callers only hold it
 * and call {@link #disable()}.
 */
public final class PlaceholderBridge {

    /**
     * The registered expansion, kept so disable can unregister exactly it.
     */
    private final TorvarenExpansion expansion;
    /**
     * The formatter whose expander this bridge set and later clears.
     */
    private final TextFormatter formatter;

    /**
     * Private so instances come only from enable, which has already registered everything.
     */
    private PlaceholderBridge(TorvarenExpansion expansion, TextFormatter formatter) {
        this.expansion = expansion;
        this.formatter = formatter;
    }

    /** Registers the expansion and routes {@code %...%} to PlaceholderAPI. */
    public static PlaceholderBridge enable(Torvaren torvaren, NickService nicks,
                                           TextFormatter formatter, String version) {
        // A missing player service is passed as null. Components are turned into text with the
        // section-sign legacy serializer.
        TorvarenExpansion expansion = new TorvarenExpansion(
                new TorvarenPlaceholders(torvaren, nicks,
                        PlayerApi.service().orElse(null),
                        LegacyComponentSerializer.legacySection()::serialize), version);
        // Registered before the expander is set, so formatted text can already resolve torvaren
        // placeholders once routing starts.
        expansion.register();
        // From here on the formatter sends %...% text to PlaceholderAPI.
        formatter.expander(new PlaceholderApiExpander());
        return new PlaceholderBridge(expansion, formatter);
    }

    /** Unregisters the expansion and stops routing {@code %...%}. */
    public void disable() {
        // Routing is cleared first, so the formatter stops calling PlaceholderAPI before the
        // expansion is removed.
        formatter.expander(null);
        expansion.unregister();
    }
}
