/*
 * Package-private lookup that PunishmentTemplate uses to choose a localized name or description
 * from a map keyed by lower-case language tag. It tries ever broader keys in a fixed order.
 */
package net.torvaren.api.moderation;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Picks the text for a locale from a map keyed by language tag.
 *
 * <p>The lookup takes the exact tag, then the bare language, then English, then whatever is left.
 */
final class LocalizedText {

    private LocalizedText() {
        throw new AssertionError();
    }

    static Optional<String> pick(Map<String, String> texts, Locale locale) {
        if (locale != null) {
            // The tag is lower-cased, so map keys must be lower-case too. Locale.GERMANY looks up
            // "de-de" first, then "de".
            String exact = texts.get(locale.toLanguageTag().toLowerCase(Locale.ROOT));
            if (exact != null) {
                return Optional.of(exact);
            }
            String language = texts.get(locale.getLanguage().toLowerCase(Locale.ROOT));
            if (language != null) {
                return Optional.of(language);
            }
        }
        String english = texts.get("en");
        if (english != null) {
            return Optional.of(english);
        }
        // The last resort is whatever the map yields first, which for the LinkedHashMap copies in
        // PunishmentTemplate is the first entry written. An empty map gives an empty Optional.
        return texts.values().stream().findFirst();
    }
}
