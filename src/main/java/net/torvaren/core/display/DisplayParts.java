/*
 * Static helpers that build display components: prefix and suffix text from parts, extra lines
 * under a base, and a merged placeholder map. Prefix and suffix drop null parts and parts that
 * PrefixStyle::visible rejects, join the rest with single spaces, and add one outer space. When
 * nothing is left they return an empty component, so no stray space appears.
 */
package net.torvaren.core.display;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.torvaren.shared.text.PrefixStyle;

public final class DisplayParts {

    /**
     * Keys of 1 to 48 lowercase letters, digits, underscores or hyphens; matches() requires the
     * whole key to fit.
     */
    public static final Pattern PLACEHOLDER = Pattern.compile("[a-z0-9_-]{1,48}");

    private DisplayParts() {
        throw new AssertionError();
    }

    public static Component prefix(List<Component> parts) {
        List<Component> shown = visible(parts);
        return shown.isEmpty() ? Component.empty() : joined(shown).append(Component.space());
    }

    public static Component suffix(List<Component> parts) {
        List<Component> shown = visible(parts);
        return shown.isEmpty() ? Component.empty() : Component.space().append(joined(shown));
    }

    public static Component lines(Component base, List<Component> extra) {
        List<Component> rows = extra.stream().filter(Objects::nonNull).toList();
        if (rows.isEmpty()) {
            return base;
        }
        Component block = Component.join(JoinConfiguration.newlines(), rows);
        // A base that shows no plain text, even one that only carries styling, is dropped, so the
        // block does not start with a blank line.
        return base == null || PlainTextComponentSerializer.plainText().serialize(base).isEmpty()
                ? block
                : base.append(Component.newline()).append(block);
    }

    public static boolean validPlaceholder(String key) {
        return key != null && PLACEHOLDER.matcher(key).matches();
    }

    // Earlier contributions win; reserved and invalid keys are skipped.
    public static Map<String, Component> placeholders(
            List<Map<String, Component>> contributions, Collection<String> reserved) {
        // Set.copyOf throws on a null element, so reserved must hold no nulls.
        Set<String> taken = Set.copyOf(reserved);
        // Keeps keys in the order they were first seen.
        Map<String, Component> merged = new LinkedHashMap<>();
        for (Map<String, Component> contribution : contributions) {
            if (contribution == null) {
                continue;
            }
            contribution.forEach((key, value) -> {
                if (value != null && validPlaceholder(key) && !taken.contains(key)) {
                    merged.putIfAbsent(key, value);
                }
            });
        }
        return merged;
    }

    private static List<Component> visible(List<Component> parts) {
        return parts.stream().filter(Objects::nonNull).filter(PrefixStyle::visible).toList();
    }

    private static Component joined(List<Component> parts) {
        // A single part is returned as is, without a join wrapper.
        return parts.size() == 1
                ? parts.getFirst()
                : Component.join(JoinConfiguration.separator(Component.space()), parts);
    }
}
