/*
 * Renders cosmetic messages in the reader's language. language picks the locale for any sender,
 * and the render and send overloads hand keys to LocaleService. The name, rarity, category and
 * price helpers turn stored NoticeText and catalog data into components. A rarity color fills in
 * only where the text carries no color of its own.
 */
package net.torvaren.core.cosmetics;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.torvaren.api.admin.NoticeText;
import net.torvaren.api.cosmetics.Cosmetic;
import net.torvaren.api.cosmetics.CosmeticPrice;
import net.torvaren.api.cosmetics.CosmeticRarity;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.command.CurrencyNames;
import net.torvaren.core.locale.ConfiguredText;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.cosmetics.CosmeticCategory;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * How cosmetic command messages reach the screen.
 *
 * <p>A player reads messages in their own language; a console or command block gets the
 * configured default. Anything composed from storage goes through {@link NoticeText}, so it is
 * stored once and read in each viewer's own language.
 */
@Singleton
public final class CosmeticTexts {

	private final LocaleService locale;
	private final ConfiguredText texts;
	private final ProfileService profiles;
	private final CoreConfig config;

	@Inject
	public CosmeticTexts(
			LocaleService locale, ConfiguredText texts, ProfileService profiles, CoreConfig config) {
		this.locale = locale;
		this.texts = texts;
		this.profiles = profiles;
		this.config = config;
	}

	/** The language to speak in for {@code sender}. */
	public Locale language(CommandSender sender) {
		// Players get their locale through PlayerLocales and the profile service. Any other
		// sender, such as the console or a command block, gets the configured default tag, parsed
		// on each call.
		return sender instanceof Player player ? PlayerLocales.of(player, profiles) : Locale.forLanguageTag(config.defaultLocale());
	}

	/** A configured message in {@code sender}'s language. */
	public Component render(CommandSender sender, String key, TagResolver... resolvers) {
		return locale.render(key, language(sender), resolvers);
	}

	/** A configured message in {@code target}'s language. */
	public Component render(Locale target, String key, TagResolver... resolvers) {
		return locale.render(key, target, resolvers);
	}

	/** Send a configured message to one sender, in their own language. */
	public void send(CommandSender sender, String key, TagResolver... resolvers) {
		sender.sendMessage(render(sender, key, resolvers));
	}

	/** Stored text in {@code target}'s language, as seen by {@code viewer}. */
	public Component text(NoticeText text, Locale target, UUID viewer) {
		// viewer may be null, as rarity and category pass it.
		return texts.render(text, target, viewer);
	}

	/** A cosmetic's name, colored by its rarity unless it has a color of its own. */
	public Component name(Cosmetic cosmetic, CosmeticRarity rarity, Locale target, UUID viewer) {
		// colorIfAbsent keeps any color set in the stored name; the rarity's int color is only a
		// fallback.
		return text(cosmetic.name(), target, viewer).colorIfAbsent(TextColor.color(rarity.color()));
	}

	/** A rarity's name in its own color. */
	public Component rarity(CosmeticRarity rarity, Locale target) {
		return text(rarity.name(), target, null).colorIfAbsent(TextColor.color(rarity.color()));
	}

	/** A category's name, from the catalog. */
	public Component category(CosmeticCategory category, Locale target) {
		return text(category.name(), target, null);
	}

	/** A cosmetic's price, in the currency it is sold for. */
	public Component price(CosmeticPrice price, Locale target) {
		// Uses the "cosmetics.price" prefix, so the per-currency lookup in currency applies to
		// catalog prices.
		return currency("cosmetics.price", price.currency(), price.amount(), target);
	}

	/**
	 * A price line for {@code currency}, from {@code keyPrefix.<currency>} when the lang file
	 * carries it and {@code keyPrefix.currency} otherwise. The amount is inserted unparsed, so it
	 * cannot be read as a tag.
	 */
	public Component currency(String keyPrefix, String currency, long amount, Locale target) {
		String key = keyPrefix + "." + currency;
		// A raw value equal to the key itself is taken as missing. For example,
		// "cosmetics.price.gems" absent from the lang file falls back to
		// "cosmetics.price.currency".
		if (locale.raw(key, target).equals(key)) {
			key = keyPrefix + ".currency";
		}
		// Grouping follows the target locale: 1234567 becomes "1,234,567" in English and
		// "1.234.567" in German.
		String value = String.format(target, "%,d", amount);
		return locale.render(key, target,
				Placeholder.unparsed("amount", value),
				Placeholder.component("currency", CurrencyNames.render(locale, Currency.of(currency), target)));
	}

	/** The placeholder cosmetic messages name the cosmetic with. */
	public TagResolver cosmetic(Component name) {
		return Placeholder.component("cosmetic", name);
	}
}
