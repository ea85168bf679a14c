/*
 * /economy <give|take|set> <player> <amount> [currency] for holders of torvaren.admin.economy. It
 * deposits, withdraws or sets a player's balance through the EconomyService, in the named currency
 * or the primary one, and answers with the new balance or the reason the change failed. give and
 * take need a positive amount, set accepts zero.
 */
package net.torvaren.core.command;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.economy.EconomyResult;
import net.torvaren.api.economy.EconomyService;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.core.permission.CorePermissions;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/** Changes balances for admins. */
@Singleton
public final class EconomyCommand implements TabExecutor {

    /**
     * The accepted first arguments, also offered in this order by tab completion; onCommand
     * lowercases the typed action before checking it against this list, so "GIVE" is accepted as
     * give.
     */
    private static final List<String> ACTIONS = List.of("give", "take", "set");

    private final EconomyService economy;
    private final LocaleService locale;
    private final CommandSupport support;

    @Inject
    public EconomyCommand(EconomyService economy, LocaleService locale, CommandSupport support) {
        this.economy = economy;
        this.locale = locale;
        this.support = support;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before the enabled check, so a sender without the permission
        // gets no-permission and never learns whether the economy is switched off.
        if (!sender.hasPermission(CorePermissions.ADMIN_ECONOMY)) {
            support.send(sender, "general.no-permission");
            return true;
        }
        if (!economy.enabled()) {
            support.send(sender, "economy.disabled");
            return true;
        }
        // With no arguments the action is the empty string, which is not in ACTIONS, so the usage
        // check below catches that case too.
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // Exactly three or four arguments: action, player, amount and an optional currency id.
        if (args.length < 3 || args.length > 4 || !ACTIONS.contains(action)) {
            support.send(sender, "economy.usage");
            return true;
        }
        // Parse failures become -1, which is below the minimum of every action, so text such as
        // "abc" or a number too large for a long ends in the invalid-amount reply showing what was
        // typed.
        long amount;
        try {
            amount = Long.parseLong(args[2]);
        } catch (NumberFormatException exception) {
            amount = -1;
        }
        // give and take need at least 1, set at least 0.
        if (amount < (action.equals("set") ? 0 : 1)) {
            support.send(sender, "economy.invalid-amount", Placeholder.unparsed("amount", args[2]));
            return true;
        }
        // With a fourth argument the currency is looked up by that text, else the primary currency
        // is used; an unknown id is rejected before any player lookup starts.
        Optional<Currency> currency = args.length == 4 ? economy.currency(args[3]) : Optional.of(economy.primaryCurrency());
        if (currency.isEmpty()) {
            support.send(sender, "economy.unknown-currency", Placeholder.unparsed("currency", args[3]));
            return true;
        }
        // A copy of amount that the lambda below can capture, because amount is assigned in two
        // places and so is not effectively final.
        long value = amount;
        // The player lookup may finish off the main thread; support.send hands each reply back to
        // the main thread.
        support.target(args[1]).thenAccept(found -> {
            if (found.isEmpty()) {
                support.send(sender, "general.player-not-found", Placeholder.unparsed("player", args[1]));
                return;
            }
            CommandSupport.Target target = found.get();
            // The change starts only after the target is resolved; an exception in it is logged
            // through support.failed and the sender gets no reply.
            change(action, target, currency.get(), value)
                    .thenAccept(result -> reply(sender, action, target, currency.get(), value, result))
                    .exceptionally(error -> support.failed(action + " the balance of " + target.name(), error));
        });
        return true;
    }

    private CompletableFuture<EconomyResult> change(String action, CommandSupport.Target target, Currency currency, long amount) {
        return switch (action) {
            case "give" -> economy.deposit(target.uuid(), currency, amount);
            case "take" -> economy.withdraw(target.uuid(), currency, amount);
            // Reached only by "set", because onCommand has already limited action to the three
            // ACTIONS.
            default -> economy.set(target.uuid(), currency, amount);
        };
    }

    private void reply(CommandSender sender, String action, CommandSupport.Target target, Currency currency,
            long amount, EconomyResult result) {
        // The placeholders are built once and shared by the success and insufficient-funds
        // replies, which both show the balance reported in the result.
        var player = Placeholder.unparsed("player", target.name());
        var name = Placeholder.component("currency", CurrencyNames.render(locale, currency, support.language(sender)));
        var balance = Placeholder.unparsed("balance", support.amount(sender, result.newBalance()));
        // On success the message key is built from the action, so each of the three actions needs
        // its own key.
        if (result.success()) {
            // economy.give, economy.take or economy.set
            support.send(sender, "economy." + action, player, name, balance,
                    Placeholder.unparsed("amount", support.amount(sender, amount)));
        } else if (result.failureReason() == EconomyResult.FailureReason.INSUFFICIENT_FUNDS) {
            support.send(sender, "economy.insufficient-funds", player, name, balance);
        } else {
            // Any other failure reports the lowercase name of its FailureReason constant.
            support.send(sender, "economy.failed", player,
                    Placeholder.unparsed("reason", result.failureReason().name().toLowerCase(Locale.ROOT)));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The same two conditions as onCommand, so nothing is suggested to a sender who could not
        // run the command.
        if (!sender.hasPermission(CorePermissions.ADMIN_ECONOMY) || !economy.enabled()) {
            return List.of();
        }
        // The amount in the third position gets no suggestions; the fourth suggests currency ids
        // starting with the lowercased input.
        return switch (args.length) {
            case 1 -> ACTIONS.stream().filter(action -> action.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
            case 2 -> CommandSupport.onlineNames(args[1]);
            case 4 -> economy.currencies().stream().map(Currency::id)
                    .filter(id -> id.startsWith(args[3].toLowerCase(Locale.ROOT))).toList();
            default -> List.of();
        };
    }
}
