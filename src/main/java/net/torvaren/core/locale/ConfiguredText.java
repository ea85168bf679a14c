/*
 * Turns a configurable notice into an Adventure component for one locale and viewer. The notice's
 * own placeholders become unparsed resolvers placed ahead of the caller's. The template is then
 * either rendered as a locale key or formatted as inline MiniMessage, so configured notices may
 * hold either form.
 */
package net.torvaren.core.locale;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.torvaren.api.admin.NoticeText;
import net.torvaren.api.locale.LocaleService;

/** Renders configurable notice templates through the same MiniMessage localization as code keys. */
@Singleton
public final class ConfiguredText {
    private final LocaleService locale;

    @Inject
    public ConfiguredText(LocaleService locale) {
        this.locale = locale;
    }

    public Component render(
            NoticeText text, Locale target, UUID viewer, TagResolver... placeholders) {
        String template = text.template(target);
        // The notice's placeholders take the first positions in the array, and the caller's
        // resolvers follow.
        TagResolver[] values = withPlaceholders(text.placeholders(), placeholders);
        // A template that resolves to a bundled locale entry is rendered as that key; any other
        // template is formatted directly.
        if (!locale.raw(template, target).equals(template)) {
            return locale.render(template, target, viewer, values);
        }
        return locale.format(viewer, template, values);
    }

    public Component render(
            Map<String, String> values, NoticeText text, Locale target, UUID viewer) {
        // Map entries become unparsed placeholders, so their values are inserted as literal text
        // and never parsed as MiniMessage tags.
        TagResolver[] placeholders =
                values.entrySet().stream()
                        .map(entry -> Placeholder.unparsed(entry.getKey(), entry.getValue()))
                        .toArray(TagResolver[]::new);
        return render(text, target, viewer, placeholders);
    }

    private static TagResolver[] withPlaceholders(
            Map<String, String> placeholders, TagResolver... resolvers) {
        // With no notice placeholders, the caller's array is returned as is, without copying.
        if (placeholders.isEmpty()) {
            return resolvers;
        }
        TagResolver[] all = new TagResolver[placeholders.size() + resolvers.length];
        int index = 0;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            all[index++] = Placeholder.unparsed(entry.getKey(), entry.getValue());
        }
        // Example: two notice placeholders and one caller resolver give an array of three, with
        // the notice entries at indices 0 and 1 and the caller's at 2.
        System.arraycopy(resolvers, 0, all, index, resolvers.length);
        return all;
    }
}
