/*
 * Turns text containing MiniMessage tags, legacy colour codes and %token% placeholders into
 * Adventure components. First, prepare rewrites known sigils as tags. Next, it hands any remaining
 * sigils to the installed PlaceholderExpander when a viewer is given. Then it converts legacy
 * codes. The result is deserialized by a MiniMessage instance that always knows the standard tags
 * and the global placeholders. The expander can be replaced at any time and is shared by every
 * call.
 */
package net.torvaren.shared.text;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Renders strings to Adventure components.
 *
 * <p>MiniMessage tags (gradients, hover, click, placeholders) are the primary
 * format; legacy {@code &} codes are converted on the way in. Both are always
 * active — it is one syntax everywhere, not a per-context switch.
 */
public final class TextFormatter {

    /**
     * A bare {@code %token%} sigil whose name is lowercase letters, digits,
     * {@code _} or {@code -}.
     */
    private static final Pattern PERCENT_PLACEHOLDER = Pattern.compile("%([a-z0-9_-]+)%");

    private final MiniMessage miniMessage;
    private final TagResolver globalPlaceholders;
    /**
     * volatile so an expander installed on one thread is seen by formatting calls on other threads
     * without locking.
     */
    private volatile PlaceholderExpander expander = PlaceholderExpander.NONE;

    public TextFormatter(TagResolver globalPlaceholders) {
        this.globalPlaceholders = globalPlaceholders;
        // Global placeholders are built into the parser, so every deserialize resolves them
        // without their being passed each call.
        this.miniMessage = MiniMessage.builder()
            .tags(TagResolver.resolver(TagResolver.standard(), globalPlaceholders))
            .build();
    }

    /** A formatter without global placeholders. */
    public static TextFormatter plain() {
        return new TextFormatter(TagResolver.empty());
    }

    public Component format(String text, TagResolver... placeholders) {
        return format(null, text, placeholders);
    }

    /**
     * Formats with a viewer in context, so percentage placeholders converted to tags and
     * externally-sourced sigils can resolve against that viewer. A
     * {@code null} viewer skips external expansion.
     */
    public Component format(UUID viewer, String text, TagResolver... placeholders) {
        // The combined resolver only decides which %token% sigils become tags; deserialize
        // receives just the per-call placeholders because the globals are already in the parser.
        TagResolver all = TagResolver.resolver(
                globalPlaceholders, TagResolver.resolver(placeholders));
        return miniMessage.deserialize(prepare(text, all, viewer), placeholders);
    }

    /**
     * Normalizes text into a MiniMessage-parseable string, in order: percentage placeholder
     * conversion, external sigil expansion, then legacy color conversion.
     */
    public String prepare(String text, TagResolver placeholders, UUID viewer) {
        // Known sigils become tags first, so they carry no % afterwards and never reach the
        // expander; the expander is skipped when there is no viewer or no % left.
        String known = percentToTags(text, placeholders);
        String expanded = viewer != null && known.indexOf('%') >= 0
            ? expander.expand(viewer, known)
            : known;
        // Legacy conversion runs last, so legacy codes inside values the expander inserted are
        // converted as well.
        return LegacyColors.toMiniMessage(expanded);
    }

    /**
     * Resolves external sigils in text that needs no MiniMessage parsing at all.
     * Text without any {@code %} is handed back without reaching the expander.
     */
    public String expandExternal(UUID viewer, String text) {
        // The viewer is passed to the expander as given, including null.
        return text.indexOf('%') >= 0 ? expander.expand(viewer, text) : text;
    }

    /**
     * Installs the source of external sigils. {@code null} restores the inert
     * no-op.
     */
    public void expander(PlaceholderExpander expander) {
        this.expander = expander == null ? PlaceholderExpander.NONE : expander;
    }

    public MiniMessage miniMessage() {
        return miniMessage;
    }

    /**
     * Converts bare {@code %token%} sigils to MiniMessage {@code <token>} tags, but only
     * for names the resolver actually knows.
     *
     * <p>Unknown sigils are left untouched and so stay literal, which keeps text
     * such as {@code 50%} intact.
     */
    static String percentToTags(String text, TagResolver placeholders) {
        if (text.indexOf('%') < 0) {
            return text;
        }

        Matcher matcher = PERCENT_PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        while (matcher.find()) {
            String name = matcher.group(1);
            // With a resolver knowing "player", "Hi %player%, 50% off" becomes "Hi <player>, 50%
            // off", because the lone % after 50 never forms a match.
            String replacement = placeholders.has(name) ? "<" + name + ">" : matcher.group();
            // quoteReplacement stops appendReplacement from treating $ or \ in the replacement as
            // group references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
