/*
 * Resolves the cosmetic placeholder keys for a viewing player. resolve splits keys by prefix:
 * count keys go to count, and slot keys lose an optional _id or _rarity suffix before the rest is
 * parsed as a slot. A null result means the key is not handled here; an empty string means it is
 * handled but nothing is worn. Names and rarities are localized through the injected text
 * function, using the viewer's UUID.
 */
package net.torvaren.core.cosmetics;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;

import net.torvaren.api.admin.NoticeText;
import net.torvaren.api.cosmetics.Cosmetic;
import net.torvaren.api.cosmetics.CosmeticService;
import net.torvaren.api.cosmetics.CosmeticSlot;
import net.torvaren.api.cosmetics.PlayerCosmetics;

/**
 * The placeholders cosmetics add.
 *
 * <p>Two families. {@code cosmetics_owned}, {@code cosmetics_total}, {@code cosmetics_percent}
 * and {@code cosmetics_hidden} describe a player's collection. {@code cosmetic_<slot>} shows the
 * name of the cosmetic worn in that slot, and {@code cosmetic_<slot>_id} /
 * {@code cosmetic_<slot>_rarity} its id and rarity.
 *
 * <p>Text resolves through {@link NoticeText}, so each reader sees it in their own language.
 */
public final class CosmeticPlaceholders {

	/** Prefix of the collection count placeholders. */
	public static final String COUNT_PREFIX = "cosmetics_";

	/** Single cosmetic placeholders share this prefix. */
	public static final String SLOT_PREFIX = "cosmetic_";

	private static final String ID_SUFFIX = "_id";
	private static final String RARITY_SUFFIX = "_rarity";

	private final CosmeticService service;
	/**
	 * Turns stored text into a string for a player UUID. It is also called with a null UUID when
	 * there is no player.
	 */
	private final BiFunction<UUID, NoticeText, String> text;

	public CosmeticPlaceholders(CosmeticService service, BiFunction<UUID, NoticeText, String> text) {
		this.service = service;
		this.text = text;
	}

	/** Whether {@code key} could be one of ours, judged by its prefix alone. */
	public static boolean candidate(String key) {
		// This is a cheap prefix test only; resolve can still return null for a candidate whose
		// slot or count name is unknown.
		return key.startsWith(COUNT_PREFIX) || key.startsWith(SLOT_PREFIX);
	}

	/**
	 * The value for {@code key} as seen by {@code player}, or {@code null} when it is not ours.
	 * An empty string is a real answer here: nothing is worn in that slot.
	 */
	public String resolve(UUID player, String key) {
		// The two prefixes differ at their ninth character, so a key matches at most one of them.
		// For count keys, count's null for an unknown name is passed straight back.
		if (key.startsWith(COUNT_PREFIX)) {
			return count(player, key.substring(COUNT_PREFIX.length()));
		}
		if (!key.startsWith(SLOT_PREFIX)) {
			return null;
		}
		String rest = key.substring(SLOT_PREFIX.length());
		String part = "";
		// Only the first matching suffix is stripped. For example, "cosmetic_hat_rarity" leaves
		// rest "hat" with part "_rarity", and "cosmetic_hat" leaves part empty, which selects the
		// name.
		for (String suffix : List.of(ID_SUFFIX, RARITY_SUFFIX)) {
			if (rest.endsWith(suffix)) {
				part = suffix;
				rest = rest.substring(0, rest.length() - suffix.length());
				break;
			}
		}
		Optional<CosmeticSlot> slot = CosmeticSlot.parse(rest);
		if (slot.isEmpty()) {
			return null; // Not one of ours after all, so another expansion gets its turn.
		}
		// A null player gets the same empty answer as an empty slot.
		Optional<Cosmetic> worn = player == null ? Optional.empty() : service.equipped(player, slot.get());
		if (worn.isEmpty()) {
			return "";
		}
		Cosmetic cosmetic = worn.get();
		return switch (part) {
			case ID_SUFFIX -> cosmetic.id();
			// Looks up the rarity definition by the cosmetic's rarity id and localizes its name.
			// When no definition exists, it falls back to the raw id string.
			case RARITY_SUFFIX -> service.rarity(cosmetic.rarity())
					.map(rarity -> text.apply(player, rarity.name()))
					.orElse(cosmetic.rarity());
			// An empty part means the bare slot key, which shows the localized cosmetic name.
			default -> text.apply(player, cosmetic.name());
		};
	}

	private String count(UUID player, String part) {
		List<CosmeticSlot> slots = service.slots();
		// Only cosmetics whose slot is among service.slots() are counted at all.
		List<Cosmetic> listed = service.cosmetics().stream()
				.filter(cosmetic -> slots.contains(cosmetic.slot()))
				.toList();
		// total leaves out hidden cosmetics but owned includes them, so owned can exceed total.
		long total = listed.stream().filter(cosmetic -> !cosmetic.hidden()).count();
		long owned = player == null ? 0 : listed.stream()
				.filter(cosmetic -> service.owns(player, cosmetic.id()))
				.count();
		return switch (part) {
			case "owned" -> Long.toString(owned);
			case "total" -> Long.toString(total);
			// Integer division truncates, capped at 100 and zero-guarded. For example, 1 of 3
			// gives 33, and 5 owned of 4 listed gives 125, which is capped to 100.
			case "percent" -> Long.toString(total == 0 ? 0 : Math.min(100, owned * 100 / total));
			// Reads only cached player data: an uncached or null player reports false.
			case "hidden" -> Boolean.toString(player != null && service.cached(player)
					.map(PlayerCosmetics::hidesOthers)
					.orElse(false));
			// An unknown count name returns null so other placeholder sources can try the key.
			default -> null;
		};
	}
}
