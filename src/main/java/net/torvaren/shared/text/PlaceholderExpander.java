package net.torvaren.shared.text;

import java.util.UUID;

/**
 * Resolves external, player-relative tokens — e.g. PlaceholderAPI's
 * {@code %player_health%} — that cannot be a TagResolver: a tag has no view
 * of <em>which</em> player is reading, so it cannot produce a value that
 * differs per viewer.
 */
@FunctionalInterface
public interface PlaceholderExpander {

    /** Leaves text untouched; used when no external provider is installed. */
    PlaceholderExpander NONE = (viewer, text) -> text;

    /**
     * @param viewer the player reading the text; may be {@code null}
     * @param text   raw text, possibly containing {@code %token%} sigils
     * @return the text with resolvable tokens replaced
     */
    String expand(UUID viewer, String text);
}
