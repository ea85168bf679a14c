/*
 * /balance (alias /bal) and one command per currency (/coins, /gems ...), added to the command map
 * at run time. Without an argument it shows the sender's own balance, with a name that player's;
 * both need torvaren.command.coins. The currency command reports its currency, /balance the
 * primary currency of config.yml. The balance is read asynchronously and the reply delivered on the
 * main thread.
 */
package net.torvaren.core.command;

import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.economy.EconomyService;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.permission.CorePermissions;
import net.torvaren.shared.config.CoreConfig;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Shows a balance in one currency. */
public final class BalanceCommand extends Command {

    /** Null for /balance, which reports the primary currency. */
    private final Currency currency;
    private final EconomyService economy;
    private final LocaleService locale;
    private final CommandSupport support;

    public BalanceCommand(String name, List<String> aliases, Currency currency, TorvarenCorePlugin plugin,
            ProfileService profiles, EconomyService economy, LocaleService locale, CoreConfig config) {
        super(name, "", "/" + name + " [player]", aliases);
        this.currency = currency;
        this.economy = economy;
        this.locale = locale;
        this.support = new CommandSupport(plugin, locale, profiles, config);
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!sender.hasPermission(CorePermissions.COMMAND_COINS)) {
            support.send(sender, "general.no-permission");
            return true;
        }
        Currency shown = currency != null ? currency : economy.primaryCurrency();
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                support.send(sender, "general.players-only");
                return true;
            }
            economy.balance(player.getUniqueId(), shown)
                    .thenAccept(balance -> reply(sender, "balance.own", player.getName(), balance, shown))
                    .exceptionally(error -> support.failed("read the balance of " + player.getName(), error));
            return true;
        }
        support.target(args[0]).thenAccept(found -> {
            if (found.isEmpty()) {
                support.send(sender, "general.player-not-found", Placeholder.unparsed("player", args[0]));
                return;
            }
            CommandSupport.Target target = found.get();
            economy.balance(target.uuid(), shown)
                    .thenAccept(balance -> reply(sender, "balance.other", target.name(), balance, shown))
                    .exceptionally(error -> support.failed("read the balance of " + target.name(), error));
        });
        return true;
    }

    private void reply(CommandSender sender, String key, String player, long balance, Currency shown) {
        support.send(sender, key,
                Placeholder.unparsed("player", player),
                Placeholder.unparsed("amount", support.amount(sender, balance)),
                Placeholder.component("currency", CurrencyNames.render(locale, shown, support.language(sender))));
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return args.length == 1 && sender.hasPermission(CorePermissions.COMMAND_COINS)
                ? CommandSupport.onlineNames(args[0])
                : List.of();
    }
}
