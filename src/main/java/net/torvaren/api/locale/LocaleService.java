/*
 * Contract for turning message keys or literal text into Adventure components. Implementations
 * must supply render, raw and format for a locale. The overloads that take a viewer, and
 * languages, have defaults that drop the viewer and report no languages, so an implementation
 * overrides them only when it personalises output or lists its languages.
 */
package net.torvaren.api.locale;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Localised message rendering.
 *
 * <p>The viewer-aware overloads fall back to the locale-only methods by default.
 */
public interface LocaleService {

    /** Renders the key in the locale. */
    Component render(String key, Locale locale, TagResolver... placeholders);

    /** The raw template for the key and locale. */
    String raw(String key, Locale locale);

    /** Formats a message that is not a stored key, so a caller can render literal text. */
    Component format(String text, TagResolver... placeholders);

    /**
     * Renders the key for a viewer; by default the viewer is ignored.
     */
    default Component render(String key, Locale locale, UUID viewer, TagResolver... placeholders) {
        // The viewer is discarded and the call goes to the locale-only overload; overriding this
        // method is how per-viewer rendering is added.
        return render(key, locale, placeholders);
    }

    /** Formats a literal message for a viewer; by default the viewer is ignored. */
    default Component format(UUID viewer, String text, TagResolver... placeholders) {
        // Likewise drops the viewer and delegates to the plain format.
        return format(text, placeholders);
    }

    /** The languages this service knows, empty by default. */
    default Set<String> languages() {
        // Set.of returns an immutable set, so callers must not add to the default result.
        return Set.of();
    }
}
