/*
 * A reason a player can pick, built by the same id, icon and name rules as ReportAction except
 * that colons are allowed, plus a trimmed optional colour.
 */
package net.torvaren.api.moderation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A reason a player can pick when filing a report.
 *
 * @param id the reason's handle, for example illegaler_client
 * @param icon a Material name, defaults to PAPER
 * @param names the translated display names, keyed by language tag
 * @param color an optional colour applied to the name, empty for the default
 */
public record ReportReason(String id, String icon, Map<String, String> names, String color) {

    public ReportReason {
        // Trimming and lowercasing come before the check, so "Spam " is stored as "spam".
        id = Objects.requireNonNull(id, "id").trim().toLowerCase(Locale.ROOT);
        if (id.isEmpty() || id.contains(" ")) {
            throw new IllegalArgumentException(
                    "a reason id needs at least one character and no spaces");
        }
        icon = icon == null || icon.isBlank() ? "PAPER" : icon;
        names = Collections.unmodifiableMap(new LinkedHashMap<>(names));
        // A null colour becomes empty, which stands for the default colour.
        color = color == null ? "" : color.trim();
    }

    /** The display name for a locale, falling back to the id. */
    public String name(Locale locale) {
        return LocalizedText.pick(names, locale).orElse(id);
    }
}
