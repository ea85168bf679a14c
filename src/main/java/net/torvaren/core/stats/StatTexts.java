/*
 * Renders stat names, game titles and period labels as Adventure Components for a target locale.
 * Game metadata comes from the live stats service when PaperStats offers one, otherwise from
 * StatsSettings, otherwise from a default built from the key. Titles are then colored from that
 * metadata. Color resolution is static and depends only on the game, so a given game id always
 * falls back to the same palette entry.
 */
package net.torvaren.core.stats;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.stats.StatDefinition;
import net.torvaren.api.stats.StatGame;
import net.torvaren.api.stats.StatKeys;
import net.torvaren.api.stats.StatPeriod;
import net.torvaren.core.locale.ConfiguredText;

/// Renders user-facing stat text from the loaded definitions and locales.
@Singleton
public final class StatTexts {

	/// Deterministic palette for games without a usable color.
	static final List<String> PALETTE = List.of(
			"#22D3EE", "#F472B6", "#FBBF24", "#34D399", "#A78BFA",
			"#FB7185", "#60A5FA", "#A3E635", "#FB923C", "#2DD4BF");

	private final LocaleService locale;
	private final ConfiguredText text;
	private final StatsSettings settings;
	/**
	 * `service()` is optional here, so every read through it needs the settings fallback.
	 */
	private final PaperStats stats;

	@Inject
	public StatTexts(LocaleService locale, ConfiguredText text, StatsSettings settings, PaperStats stats) {
		this.locale = locale;
		this.text = text;
		this.settings = settings;
		this.stats = stats;
	}

	/// A stat's name in the player's locale.
	public Component name(StatDefinition definition, Locale target) {
		return text.render(definition.name(), target, null);
	}

	/// The definition of a game: from the stats service when it is available, else from the
	/// settings, else a default for the id. Invalid keys map to the general game.
	public StatGame meta(String game) {
		// An invalid key short-circuits before either source is consulted.
		if (!StatKeys.validGame(game)) return StatGame.of("general");
		return stats.service()
				.map(service -> service.game(game))
				.orElseGet(() -> settings.game(StatKeys.gameId(game))
						.map(config -> config.apply(null))
						.orElseGet(() -> StatGame.of(game)));
	}

	/// A game's title, colored with the game's color unless the name already carries one. A key not
	/// in the valid grammar renders as its capitalized id in the first palette color.
	public Component game(String game, Locale target) {
		if (!StatKeys.validGame(game)) {
			// Invalid keys skip the metadata lookup entirely. A null or empty key shows the
			// literal "general".
			return Component.text(capitalize(game)).color(TextColor.fromHexString(PALETTE.getFirst()));
		}
		StatGame meta = meta(game);
		return text.render(meta.name(), target, null)
				.colorIfAbsent(color(meta));
	}

	/// A period's label in the player's locale.
	public Component period(StatPeriod period, Locale target) {
		return locale.render("stats.period." + period.id(), target);
	}

	/// The display color of a game: hex `#RRGGBB`, a named color, or the stable id-hash palette
	/// fallback when none is set or it does not parse.
	public static TextColor color(StatGame game) {
		if (game.hasColor()) {
			// A leading '#' selects hex parsing and anything else a named-color lookup. Both
			// return null for unknown input, which falls through to the palette.
			TextColor chosen = game.color().startsWith("#")
					? TextColor.fromHexString(game.color())
					: NamedTextColor.NAMES.value(game.color());
			if (chosen != null) return chosen;
		}
		// floorMod keeps the index within the palette even for negative hash codes. For example, a
		// hash of -7 gives index 3, where % would give -7. String.hashCode is the same from run to
		// run, so the choice is stable.
		return TextColor.fromHexString(PALETTE.get(Math.floorMod(game.id().hashCode(), PALETTE.size())));
	}

	static String capitalize(String game) {
		// Only the first character is uppercased, so "bedwars" becomes "Bedwars".
		return game == null || game.isEmpty() ? "general"
				: Character.toUpperCase(game.charAt(0)) + game.substring(1);
	}
}
