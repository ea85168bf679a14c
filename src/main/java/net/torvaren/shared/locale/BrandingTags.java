/*
 * Builds the MiniMessage tags for one Branding: the title, the main, success and error prefixes,
 * and two color styles. Prefixes have legacy color codes converted and brand placeholders expanded
 * before being registered as pre-process tags, so markup inside them is parsed in place.
 */
package net.torvaren.shared.locale;

import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.torvaren.api.brand.Branding;
import net.torvaren.shared.text.LegacyColors;
import net.torvaren.shared.text.TextFormatter;

/** Static MiniMessage tags for one resolved {@link Branding}. */
public final class BrandingTags {

    private BrandingTags() {
        throw new AssertionError();
    }

    /** Converts legacy color codes and expands {@code %brand%} and {@code <brand>} to the title. */
    private static String brand(String raw, String title) {
        // The title is inserted after legacy conversion, so any MiniMessage in it is kept as-is,
        // while legacy codes in it are not converted.
        return LegacyColors.toMiniMessage(raw)
                .replace("%brand%", title)
                .replace("<brand>", title);
    }

    /** Formatter that knows only the brand's MiniMessage tags. */
    public static TextFormatter formatter(Branding branding) {
        return new TextFormatter(resolver(branding));
    }

    /** Resolver for the brand title, prefixes and colors. */
    public static TagResolver resolver(Branding branding) {
        // The main prefix is expanded once and then spliced into the success and error prefixes.
        // %brand% in those prefixes is replaced by brand() before %brand_prefix% is substituted.
        String prefix = brand(branding.prefix(), branding.title());
        return TagResolver.resolver(
                TagResolver.resolver("brand", Tag.preProcessParsed(branding.title())),
                TagResolver.resolver("brand_prefix", Tag.preProcessParsed(prefix)),
                TagResolver.resolver("success_prefix",
                        Tag.preProcessParsed(brand(branding.successPrefix(), branding.title())
                                .replace("%brand_prefix%", prefix)
                                .replace("<brand_prefix>", prefix))),
                TagResolver.resolver("error_prefix",
                        Tag.preProcessParsed(brand(branding.errorPrefix(), branding.title())
                                .replace("%brand_prefix%", prefix)
                                .replace("<brand_prefix>", prefix))),
                TagResolver.resolver("brand_primary",
                        Tag.styling(TextColor.fromHexString(branding.primaryColor()))),
                TagResolver.resolver("brand_accent",
                        Tag.styling(TextColor.fromHexString(branding.accentColor()))));
    }
}
