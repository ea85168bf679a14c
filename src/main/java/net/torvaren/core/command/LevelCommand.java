/*
 * /level [player] shows a player's level, the XP inside it and the XP the next level needs.
 * Holders of torvaren.admin.level change it through the level service with the command reason:
 * /level addxp <player> <xp>, /level addlevels <player> <levels> (negative lowers) and
 * /level setlevel <player> <level>. Lookups and changes are asynchronous; replies are delivered on
 * the main thread.
 */
package net.torvaren.core.command;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.level.LevelChange;
import net.torvaren.api.level.LevelProgress;
import net.torvaren.api.level.LevelService;
import net.torvaren.core.level.PaperLevels;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** Shows and changes levels. */
@Singleton
public final class LevelCommand implements TabExecutor {

    /** May change levels and XP. */
    private static final String ADMIN_PERMISSION = "torvaren.admin.level";

    /**
     * The admin actions; onCommand and tab completion both lowercase the typed first argument
     * before comparing it with this list.
     */
    private static final List<String> ACTIONS = List.of("addxp", "addlevels", "setlevel");

    /**
     * Source of the LevelService, which may be absent; onCommand checks for it on every call.
     */
    private final PaperLevels levels;
    private final CommandSupport support;

    @Inject
    public LevelCommand(PaperLevels levels, CommandSupport support) {
        this.levels = levels;
        this.support = support;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Optional<LevelService> service = levels.service();
        // Without a level service every use of the command, viewing included, is answered with
        // no-permission.
        if (service.isEmpty()) {
            support.send(sender, "general.no-permission");
            return true;
        }
        // With no arguments the sender's own level is shown, which only a player can have; the
        // console gets players-only.
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                support.send(sender, "general.players-only");
                return true;
            }
            show(sender, service.get(), new CommandSupport.Target(player.getUniqueId(), player.getName()));
            return true;
        }
        // A single argument is always taken as a player name, so "/level addxp" alone looks up a
        // player called addxp.
        if (args.length == 1) {
            support.target(args[0]).thenAccept(found -> found.ifPresentOrElse(
                    target -> show(sender, service.get(), target),
                    () -> support.send(sender, "general.player-not-found", Placeholder.unparsed("player", args[0]))));
            return true;
        }
        // Two arguments, or more than three, or an unknown action give the usage reply; this is
        // checked before the permission.
        String action = args[0].toLowerCase(Locale.ROOT);
        if (args.length != 3 || !ACTIONS.contains(action)) {
            support.send(sender, "level.usage");
            return true;
        }
        // Only changes need the admin permission; viewing any player's level does not.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            support.send(sender, "general.no-permission");
            return true;
        }
        int amount;
        try {
            // An integer parse, so values beyond the int range count as invalid amounts like any
            // non-number.
            amount = Integer.parseInt(args[2]);
        } catch (NumberFormatException exception) {
            support.send(sender, "level.invalid-amount", Placeholder.unparsed("amount", args[2]));
            return true;
        }
        // Only addlevels may go below zero; it lowers the level.
        if (amount < 0 && !action.equals("addlevels")) {
            // A negative XP gain or target level is refused here; addlevels with -2 passes and
            // lowers the level by two.
            support.send(sender, "level.invalid-amount", Placeholder.unparsed("amount", args[2]));
            return true;
        }
        // The lookup may finish on another thread; support.send moves each reply to the main
        // thread.
        support.target(args[1]).thenAccept(found -> {
            if (found.isEmpty()) {
                support.send(sender, "general.player-not-found", Placeholder.unparsed("player", args[1]));
                return;
            }
            CommandSupport.Target target = found.get();
            // The reply shows the progress after the change, read from the LevelChange the service
            // returns; failures are only logged.
            change(service.get(), action, target, amount)
                    .thenAccept(change -> reply(sender, "level.changed", target, change.after()))
                    .exceptionally(error -> support.failed("change the level of " + target.name(), error));
        });
        return true;
    }

    private CompletableFuture<LevelChange> change(LevelService service, String action, CommandSupport.Target target, int amount) {
        return switch (action) {
            case "addxp" -> service.addXp(target.uuid(), amount, LevelService.REASON_COMMAND);
            case "addlevels" -> service.addLevels(target.uuid(), amount, LevelService.REASON_COMMAND);
            // Reached only by "setlevel", since action was limited to ACTIONS before this point.
            default -> service.setLevel(target.uuid(), amount, LevelService.REASON_COMMAND);
        };
    }

    private void show(CommandSender sender, LevelService service, CommandSupport.Target target) {
        // A known player without stored progress also gets player-not-found.
        service.find(target.uuid())
                .thenAccept(progress -> progress.ifPresentOrElse(
                        found -> reply(sender, "level.info", target, found),
                        () -> support.send(sender, "general.player-not-found", Placeholder.unparsed("player", target.name()))))
                .exceptionally(error -> support.failed("read the level of " + target.name(), error));
    }

    private void reply(CommandSender sender, String key, CommandSupport.Target target, LevelProgress progress) {
        // Level, XP and required XP are formatted with the grouping of the sender's language, so
        // 12345 XP reads "12,345" in English.
        support.send(sender, key,
                Placeholder.unparsed("player", target.name()),
                Placeholder.unparsed("level", support.amount(sender, progress.level())),
                Placeholder.unparsed("xp", support.amount(sender, progress.xp())),
                Placeholder.unparsed("required", support.amount(sender, progress.required())));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Every sender gets online names for the first argument; admins also get matching action
        // words, listed before the names.
        if (args.length == 1) {
            List<String> names = CommandSupport.onlineNames(args[0]);
            if (!sender.hasPermission(ADMIN_PERMISSION)) {
                return names;
            }
            String input = args[0].toLowerCase(Locale.ROOT);
            return Stream.concat(ACTIONS.stream().filter(action -> action.startsWith(input)), names.stream())
                    .toList();
        }
        // Only admins get names for the second argument, the target of a change; other positions
        // get nothing.
        return args.length == 2 && sender.hasPermission(ADMIN_PERMISSION) ? CommandSupport.onlineNames(args[1]) : List.of();
    }
}
