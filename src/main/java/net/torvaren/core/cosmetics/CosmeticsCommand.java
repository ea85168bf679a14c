/*
 * Bukkit executor and tab completer for /cosmetics. onCommand reads the first argument in a set
 * order. No argument opens the menu or help, and a category id opens that category. Anything else
 * is checked through CosmeticSubCommands and dispatched to hide, change for give and take, or
 * play. The permission rules are rebuilt from current settings on every call. hide and give/take
 * report from completion callbacks, while play acts at once on an online player.
 */
package net.torvaren.core.cosmetics;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.cosmetics.Cosmetic;
import net.torvaren.api.cosmetics.CosmeticResult;
import net.torvaren.api.cosmetics.CosmeticSlot;
import net.torvaren.api.cosmetics.CosmeticSource;
import net.torvaren.api.cosmetics.PlayerCosmetics;
import net.torvaren.api.player.NetworkPlayer;
import net.torvaren.api.player.PlayerService;
import net.torvaren.shared.cosmetics.CosmeticCategory;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * {@code /cosmetics}: opens the cosmetics menu or one of its categories, and runs the
 * {@code hide}, {@code give}, {@code take} and {@code play} subcommands.
 */
@Singleton
public final class CosmeticsCommand implements TabExecutor {

	private final PaperCosmetics cosmetics;
	private final CosmeticMenus menus;
	private final CosmeticTexts texts;
	private final PlayerService players;

	@Inject
	public CosmeticsCommand(
			PaperCosmetics cosmetics, CosmeticMenus menus, CosmeticTexts texts, PlayerService players) {
		this.cosmetics = cosmetics;
		this.menus = menus;
		this.texts = texts;
		this.players = players;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		CosmeticSubCommands commands = commands();
		// A method reference, so every check queries the sender's live permissions.
		Predicate<String> permissions = sender::hasPermission;
		if (args.length == 0) {
			// The console always gets help here, and so does a player without the use permission.
			if (sender instanceof Player player && commands.opens(permissions)) {
				menus.open(player);
			} else {
				help(sender, commands, permissions);
			}
			return true;
		}
		String action = CosmeticSubCommands.action(args[0]);
		// A category id opens that category directly.
		Optional<CosmeticSlot> category = category(action);
		if (category.isPresent() && commands.opens(permissions)) {
			if (sender instanceof Player player) {
				menus.openCategory(player, category.get(), null);
			} else {
				texts.send(sender, "general.players-only");
			}
			return true;
		}
		// Unknown and forbidden actions both fall back to help rather than an error.
		if (!commands.allowed(action, permissions)) {
			help(sender, commands, permissions);
			return true;
		}
		switch (action) {
			case CosmeticSubCommands.HIDE -> hide(sender);
			case CosmeticSubCommands.GIVE -> change(sender, args, true);
			case CosmeticSubCommands.TAKE -> change(sender, args, false);
			case CosmeticSubCommands.PLAY -> play(sender, args);
			// Only HELP reaches default, since allowed rejects every other word not matched above.
			default -> help(sender, commands, permissions);
		}
		return true;
	}

	@Override
	public List<String> onTabComplete(
			CommandSender sender, Command command, String alias, String[] args) {
		CosmeticSubCommands commands = commands();
		Predicate<String> permissions = sender::hasPermission;
		// With zero or one argument, the first token is being completed.
		if (args.length <= 1) {
			return commands.suggestions(
					permissions, args.length == 0 ? "" : args[0], categoryIds());
		}
		String action = CosmeticSubCommands.action(args[0]);
		if (CosmeticSubCommands.PLAY.equals(action)) {
			if (!commands.allowed(action, permissions)) {
				return List.of();
			}
			// Only online players the sender can see.
			List<String> online = Bukkit.getOnlinePlayers().stream()
					.filter(player -> !(sender instanceof Player viewer) || viewer.canSee(player))
					.map(Player::getName)
					.toList();
			// The first argument is the subcommand, so args.length - 1 is the position of the
			// token being typed after play.
			return PlayArguments.suggestions(
					args.length - 1,
					args[args.length - 1],
					online,
					effectSlots().stream().map(CosmeticSlot::id).toList());
		}
		// give and take complete a player name at position 2 and a cosmetic id at position 3;
		// later positions offer nothing.
		boolean staff = CosmeticSubCommands.GIVE.equals(action) || CosmeticSubCommands.TAKE.equals(action);
		if (!staff || !commands.allowed(action, permissions)) {
			return List.of();
		}
		if (args.length == 2) {
			UUID viewer = sender instanceof Player player ? player.getUniqueId() : null;
			return players.suggestions(viewer, args[1]);
		}
		if (args.length == 3) {
			String typed = args[2].toLowerCase(Locale.ROOT);
			return cosmetics.cosmetics().stream()
					.map(Cosmetic::id)
					.filter(id -> id.startsWith(typed))
					.toList();
		}
		return List.of();
	}

	private void hide(CommandSender sender) {
		if (sender instanceof Player player) {
			// Toggles from cached state only: with no cache, hiding is assumed off, so it turns
			// on. The message follows the returned value rather than the requested one.
			boolean hide = !cosmetics.cached(player.getUniqueId()).map(PlayerCosmetics::hidesOthers).orElse(false);
			cosmetics.hideOthers(player.getUniqueId(), hide).whenComplete((hidden, error) -> texts.send(player,
					error != null ? "cosmetics.failed" : hidden ? "cosmetics.hide-on" : "cosmetics.hide-off"));
			return;
		}
		texts.send(sender, "general.players-only");
	}

	private void change(CommandSender sender, String[] args, boolean give) {
		// Expects exactly action, player and id, for example "/cosmetics give Steve hat"; any
		// other count shows usage.
		if (args.length != 3) {
			texts.send(sender, give ? "cosmetics.usage-give" : "cosmetics.usage-take");
			return;
		}
		// The cosmetic is checked before the player lookup, so an unknown id fails without a
		// lookup. The error echoes the id as typed.
		String id = args[2].toLowerCase(Locale.ROOT);
		Optional<Cosmetic> cosmetic = cosmetics.cosmetic(id);
		if (cosmetic.isEmpty()) {
			texts.send(sender, "cosmetics.unknown", Placeholder.unparsed("id", args[2]));
			return;
		}
		UUID viewer = sender instanceof Player player ? player.getUniqueId() : null;
		String typed = args[1];
		players.resolve(viewer, typed).whenComplete((found, error) -> {
			// A failed lookup, a null result and an empty result all read as player not found.
			if (error != null || found == null || found.isEmpty()) {
				texts.send(sender, "general.player-not-found", Placeholder.unparsed("player", typed));
				return;
			}
			NetworkPlayer target = found.get();
			String shown = players.displayName(viewer, target);
			(give
					? cosmetics.unlock(target.uuid(), id, CosmeticSource.STAFF)
					: cosmetics.revoke(target.uuid(), id)).whenComplete((result, failure) -> {
				// A failed or null unlock or revoke result gives only the generic failure message.
				if (failure != null || result == null) {
					texts.send(sender, "cosmetics.failed");
					return;
				}
				Component name = texts.name(
						cosmetic.get(), cosmetics.rarityOf(cosmetic.get()), texts.language(sender), viewer);
				texts.send(sender, CosmeticMessages.key(
						give ? CosmeticMessages.Action.GIVE : CosmeticMessages.Action.TAKE,
						result.status()),
						texts.cosmetic(name),
						Placeholder.unparsed("player", shown),
						Placeholder.unparsed("id", id));
				// Let the target know about the newly granted cosmetic.
				if (give && result.status() == CosmeticResult.Status.DONE) {
					cosmetics.tellUnlocked(target.uuid(), result);
				}
			});
		});
	}

	private void play(CommandSender sender, String[] args) {
		Optional<PlayArguments> parsed = PlayArguments.parse(args);
		if (parsed.isEmpty()) {
			texts.send(sender, "cosmetics.usage-play");
			return;
		}
		PlayArguments play = parsed.get();
		List<CosmeticSlot> slots = effectSlots();
		// The slot must be one of the playable effect slots. Otherwise the reply lists the
		// accepted ids.
		Optional<CosmeticSlot> slot = slots.stream()
				.filter(found -> found.id().equals(play.slot()))
				.findFirst();
		if (slot.isEmpty()) {
			texts.send(sender, "cosmetics.play-slot",
					Placeholder.unparsed("category", play.slot()),
					Placeholder.unparsed(
							"categories", String.join(", ", slots.stream().map(CosmeticSlot::id).toList())));
			return;
		}
		// Only players online on this server can be played on.
		Player target = target(play.player());
		if (target == null) {
			texts.send(sender, "cosmetics.play-offline", Placeholder.unparsed("player", play.player()));
			return;
		}
		Location at = switch (play.where()) {
			// A null location is passed to playCommand for the PLAYER mode.
			case PLAYER -> null;
			case HERE -> here(sender, target);
			case COORDINATES -> {
				// Each axis is resolved against the target's current coordinate.
				Location base = target.getLocation();
				// Keep the target's yaw, with a level pitch.
				yield new Location(
						target.getWorld(),
						play.x().resolve(base.getX()),
						play.y().resolve(base.getY()),
						play.z().resolve(base.getZ()),
						base.getYaw(),
						0);
			}
		};
		Locale language = texts.language(sender);
		Component category = texts.category(cosmetics.catalog().category(slot.get()), language);
		// Empty when no cosmetic was played for that slot, which is reported as play-none.
		Optional<Cosmetic> played = cosmetics.playCommand(target, slot.get(), at);
		if (played.isEmpty()) {
			texts.send(sender, "cosmetics.play-none",
					Placeholder.unparsed("player", target.getName()),
					Placeholder.component("category", category));
			return;
		}
		UUID viewer = sender instanceof Player player ? player.getUniqueId() : null;
		texts.send(sender, "cosmetics.played",
				Placeholder.unparsed("player", target.getName()),
				texts.cosmetic(texts.name(
						played.get(), cosmetics.rarityOf(played.get()), language, viewer)));
	}

	private static Player target(String typed) {
		// Exact name first, then the text as a UUID. A malformed UUID throws
		// IllegalArgumentException, and an offline UUID yields null.
		Player exact = Bukkit.getPlayerExact(typed);
		if (exact != null) {
			return exact;
		}
		try {
			return Bukkit.getPlayer(UUID.fromString(typed));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static Location here(CommandSender sender, Player target) {
		// An entity sender in the target's world supplies its own location.
		if (sender instanceof Entity entity && entity.getWorld().equals(target.getWorld())) {
			return entity.getLocation();
		}
		if (sender instanceof BlockCommandSender block
				&& block.getBlock().getWorld().equals(target.getWorld())) {
			// Moves from the block's corner to the center of its top face.
			return block.getBlock().getLocation().add(0.5, 1, 0.5);
		}
		// Otherwise fall back to the target's own location.
		return target.getLocation();
	}

	/** The effect categories that can be played by command, projectile trails excluded. */
	private List<CosmeticSlot> effectSlots() {
		// Keeps only effect slots from the catalog's categories, in catalog order, minus
		// projectile trails.
		return cosmetics.catalog().categories().stream()
				.map(CosmeticCategory::slot)
				.filter(slot -> slot.effect() && !slot.equals(CosmeticSlot.PROJECTILE_TRAIL))
				.toList();
	}

	private void help(CommandSender sender, CosmeticSubCommands commands, Predicate<String> permissions) {
		List<Component> lines = new ArrayList<>();
		lines.add(texts.render(sender, "cosmetics.help-header"));
		// The open and category lines appear only for senders who may open the menu.
		if (commands.opens(permissions)) {
			lines.add(texts.render(sender, "cosmetics.help-open"));
			lines.add(texts.render(sender, "cosmetics.help-category"));
		}
		for (String action : commands.visible(permissions)) {
			if (!CosmeticSubCommands.HELP.equals(action)) {
				// Each listed action has its own key, for example "cosmetics.help-give".
				lines.add(texts.render(sender, "cosmetics.help-" + action));
			}
		}
		sender.sendMessage(Component.join(JoinConfiguration.newlines(), lines));
	}

	/** The named slot, if {@code action} is one of the catalog's category ids. */
	private Optional<CosmeticSlot> category(String action) {
		// Matches the lowercased action exactly against each slot id.
		return cosmetics.catalog().categories().stream()
				.map(CosmeticCategory::slot)
				.filter(slot -> slot.id().equals(action))
				.findFirst();
	}

	/** Every category id, in catalog order. */
	private List<String> categoryIds() {
		return cosmetics.catalog().categories().stream()
				.map(category -> category.slot().id())
				.toList();
	}

	private CosmeticSubCommands commands() {
		// Built per call, so a change to the hide setting applies to the next command without a
		// restart.
		return new CosmeticSubCommands(cosmetics.settings().hideCommand());
	}
}
