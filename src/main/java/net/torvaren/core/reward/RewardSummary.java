/*
 * Turns a Reward into localized components for the player: one part each for known currencies, XP,
 * levels and resolvable cosmetics, plus a single generic extra part for anything else. lines()
 * wraps each part in the line template for chat. Currency parts appear only while the economy is
 * enabled, and XP and level parts only while the levels system is enabled in the core config.
 * Cosmetic names come from the cosmetics service and CosmeticTexts when both resolve.
 */
package net.torvaren.core.reward;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.cosmetics.Cosmetic;
import net.torvaren.api.cosmetics.CosmeticApi;
import net.torvaren.api.cosmetics.CosmeticRarity;
import net.torvaren.api.cosmetics.CosmeticService;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.economy.EconomyService;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.reward.Reward;
import net.torvaren.core.command.CurrencyNames;
import net.torvaren.core.cosmetics.CosmeticTexts;
import net.torvaren.shared.config.CoreConfig;

/**
 * Describes a {@link Reward} for the player in their language. Commands and
 * custom rewards other than known cosmetics are summed up as extras.
 */
@Singleton
public final class RewardSummary
{
    private final LocaleService locale;
    private final EconomyService economy;
    private final CoreConfig config;
    private final Provider<CosmeticTexts> cosmeticTexts;

    @Inject
    public RewardSummary(
        final LocaleService locale, final EconomyService economy,
        final CoreConfig config, final Provider<CosmeticTexts> cosmeticTexts
    )
    {
        this.locale = locale;
        this.economy = economy;
        this.config = config;
        this.cosmeticTexts = cosmeticTexts;
    }

    /** The reward as words, one part per element. */
    public List<Component> parts(final Reward reward, final Locale language)
    {
        final List<Component> parts = new ArrayList<>();

        // Currencies the economy does not know are silently left out. Amounts use locale grouping,
        // so 12345 reads "12,345" in English.
        if (this.economy.enabled())
        {
            for (final Map.Entry<String, Long> entry : reward.currencies().entrySet())
            {
                final Optional<Currency> currency = this.economy.currency(entry.getKey());
                currency.ifPresent(found -> parts.add(this.locale.render("reward.currency", language,
                    Placeholder.unparsed("amount", String.format(language, "%,d", entry.getValue())),
                    Placeholder.component("currency", CurrencyNames.render(this.locale, found, language)))));
            }
        }

        // XP and levels are described based on the config switch, not on whether a level service
        // is registered as in RewardGranter.
        if (this.config.systemEnabled("levels") && reward.xp() > 0)
        {
            parts.add(this.locale.render("reward.xp", language,
                Placeholder.unparsed("amount", String.format(language, "%,d", reward.xp()))));
        }

        if (this.config.systemEnabled("levels") && reward.levels() > 0)
        {
            // The singular text is used only for exactly one level.
            parts.add(this.locale.render(reward.levels() == 1 ? "reward.level" : "reward.levels", language,
                Placeholder.unparsed("amount", Integer.toString(reward.levels()))));
        }

        // Any command, and any custom entry that is not a resolvable cosmetic, adds one extra line
        // in total, however many there are.
        boolean extra = !reward.commands().isEmpty();
        for (final Map.Entry<String, String> custom : reward.custom().entrySet())
        {
            final Optional<Component> cosmetic = "cosmetic".equals(custom.getKey())
                ? this.cosmetic(custom.getValue(), language)
                : Optional.empty();
            if (cosmetic.isPresent())
            {
                parts.add(this.locale.render("reward.cosmetic", language,
                    Placeholder.component("cosmetic", cosmetic.get())));
            }
            else
            {
                extra = true;
            }
        }
        if (extra)
        {
            parts.add(this.locale.render("reward.extra", language));
        }

        // The result is an unmodifiable copy.
        return List.copyOf(parts);
    }

    private Optional<Component> cosmetic(final String id, final Locale language)
    {
        final Optional<CosmeticService> service = CosmeticApi.service();
        // The id is stripped and lower-cased before lookup. No cosmetics service, or an unknown
        // id, makes the entry count as an extra.
        final Optional<Cosmetic> cosmetic = service.flatMap(found -> found.cosmetic(id.strip().toLowerCase(Locale.ROOT)));
        if (cosmetic.isEmpty())
        {
            return Optional.empty();
        }
        // An unknown rarity falls back to a common rarity built here, so a resolved cosmetic is
        // always named.
        final CosmeticRarity rarity = service.get().rarity(cosmetic.get().rarity())
            .orElseGet(() -> CosmeticRarity.of("common", "Common", 0xFFFFFF, 0));
        return Optional.of(this.cosmeticTexts.get().name(cosmetic.get(), rarity, language, null));
    }

    /** The reward as complete lines, one part per line. */
    public List<Component> lines(final Reward reward, final Locale language)
    {
        // Every part is wrapped in the reward line template, keeping the order from parts().
        return this.parts(reward, language).stream()
            .map(part -> this.locale.render("reward.line", language,
                Placeholder.component("reward", part)))
            .toList();
    }
}
