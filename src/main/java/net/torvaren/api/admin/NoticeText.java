/*
 * Holds a multilingual message as a map from normalised language tags to texts plus a map of
 * placeholder values. The compact constructor validates both maps and copies them into
 * unmodifiable, insertion-ordered maps. of, and, and with build new instances instead of mutating
 * this one. template picks the text for an addressee's Locale through a fixed fallback chain.
 */
package net.torvaren.api.admin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A message that may be written in more than one language.
 *
 * @param templates    one text per language, keyed by a lowercase language tag or
 *                     {@link #ANY_LANGUAGE}
 * @param placeholders values bound into every text
 */
public record NoticeText(Map<String, String> templates, Map<String, String> placeholders) {

    /** The language everyone gets, whatever their own is. */
    public static final String ANY_LANGUAGE = "*";

    /**
     * The language-tag grammar: {@code *} or a lowercase language tag.
     */
    public static final Pattern LANGUAGE = Pattern.compile("\\*|[a-z]{2,3}(-[a-z0-9]{1,8})*");

    /** Names a placeholder may carry. */
    public static final Pattern PLACEHOLDER = Pattern.compile("[a-z0-9_]{1,32}");

    /** Longest accepted text of one language. */
    public static final int MAX_TEMPLATE = 1024;

    /** Longest accepted placeholder value. */
    public static final int MAX_VALUE = 256;

    /** Most languages one notice carries. */
    public static final int MAX_LANGUAGES = 16;

    /** Most placeholders one notice carries. */
    public static final int MAX_PLACEHOLDERS = 16;

    public NoticeText {
        // At least one language is mandatory, which lets template fall back to the first text
        // without an empty-map check.
        templates = languages(templates);
        placeholders = values(placeholders);
    }

    /** A notice with one text for every language. */
    public static NoticeText of(String template) {
        Map<String, String> one = new LinkedHashMap<>();
        one.put(ANY_LANGUAGE, template);
        return new NoticeText(one, Map.of());
    }

    /** A notice in several languages. */
    public static NoticeText of(Map<String, String> templates) {
        return new NoticeText(templates, Map.of());
    }

    /** Adds one language; an existing text of the same language is replaced. */
    public NoticeText and(String language, String template) {
        // Copies the current map so this instance stays unchanged; adding "EN" after an existing
        // "en" gives two keys, which the constructor merges into en with the new text.
        Map<String, String> next = new LinkedHashMap<>(templates);
        next.put(language, template);
        return new NoticeText(next, placeholders);
    }

    /** Adds one placeholder and its value. */
    public NoticeText with(String name, String value) {
        Map<String, String> next = new LinkedHashMap<>(placeholders);
        next.put(name, value);
        return new NoticeText(templates, next);
    }

    /**
     * The text for one addressee.
     *
     * <p>Exact tag first, then the bare language, then {@link #ANY_LANGUAGE},
     * then English, then the first text.</p>
     *
     * @param locale the addressee's language, or {@code null} when unknown
     */
    public String template(Locale locale) {
        if (locale != null) {
            // toLanguageTag gives forms like en-US, and lowercasing yields en-us, the same shape
            // languages stores; Locale.US therefore tries en-us first, then en.
            String tag = locale.toLanguageTag().toLowerCase(Locale.ROOT);
            String exact = templates.get(tag);
            if (exact != null) {
                return exact;
            }
            String bare = templates.get(locale.getLanguage().toLowerCase(Locale.ROOT));
            if (bare != null) {
                return bare;
            }
        }
        // Reached when the locale is null or when neither its full tag nor its bare language has a
        // text.
        String any = templates.get(ANY_LANGUAGE);
        if (any != null) {
            return any;
        }
        String english = templates.get("en");
        // The last resort is the first text in insertion order; the constructor guarantees at
        // least one, so next() always finds an entry.
        return english != null ? english : templates.values().iterator().next();
    }

    private static Map<String, String> languages(Map<String, String> input) {
        if (input == null || input.isEmpty()) {
            throw new IllegalArgumentException("a notice needs at least one text");
        }
        if (input.size() > MAX_LANGUAGES) {
            throw new IllegalArgumentException(
                    "a notice has at most " + MAX_LANGUAGES + " languages");
        }
        Map<String, String> normalized = new LinkedHashMap<>();
        input.forEach((language, template) -> {
            // Normalises keys like " EN_us " to en-us before matching LANGUAGE, so either
            // separator or case works in input; a null key becomes empty and fails the pattern.
            String tag = language == null ? "" : language.trim().toLowerCase(Locale.ROOT).replace('_', '-');
            if (!LANGUAGE.matcher(tag).matches()) {
                throw new IllegalArgumentException("'" + language + "' is no language tag");
            }
            // Texts are not trimmed: the blank check rejects whitespace-only text, while the
            // length limit counts every character.
            if (template == null || template.isBlank() || template.length() > MAX_TEMPLATE) {
                throw new IllegalArgumentException(
                        "a notice text needs 1 to " + MAX_TEMPLATE + " characters");
            }
            // When two keys normalise to the same tag, the entry keeps the first key's position
            // and the last text iterated.
            normalized.put(tag, template);
        });
        return Collections.unmodifiableMap(normalized);
    }

    private static Map<String, String> values(Map<String, String> input) {
        if (input == null || input.isEmpty()) {
            // Placeholders are optional, so null or an empty map yields an empty map instead of an
            // error.
            return Map.of();
        }
        if (input.size() > MAX_PLACEHOLDERS) {
            throw new IllegalArgumentException(
                    "a notice has at most " + MAX_PLACEHOLDERS + " placeholders");
        }
        Map<String, String> normalized = new LinkedHashMap<>();
        input.forEach((name, value) -> {
            // Names are matched as given, not lowercased, so "Name" is rejected rather than
            // folded.
            if (name == null || !PLACEHOLDER.matcher(name).matches()) {
                throw new IllegalArgumentException(
                        "placeholder '" + name + "' must match " + PLACEHOLDER.pattern());
            }
            // A null value is stored as empty, so a bound placeholder never has a null value.
            String text = value == null ? "" : value;
            if (text.length() > MAX_VALUE) {
                throw new IllegalArgumentException(
                        "placeholder values have at most " + MAX_VALUE + " characters");
            }
            normalized.put(name, text);
        });
        return Collections.unmodifiableMap(normalized);
    }
}
