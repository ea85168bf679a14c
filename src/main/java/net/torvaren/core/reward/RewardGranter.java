/*
 * Grants a Reward by splitting it into asynchronous service calls and a main-thread part. Currency
 * deposits, XP and levels become futures collected in a list. Console commands, custom reward
 * handlers and the player's notice texts run together in one Runnable, either directly on the main
 * thread or scheduled onto it. All parts share one placeholder map built from the RewardContext
 * plus caller extras. The returned future tracks only the service calls, each of which logs its
 * own failure, so one failing part never stops the others.
 */
package net.torvaren.core.reward;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.torvaren.api.admin.NoticeText;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.economy.EconomyService;
import net.torvaren.api.level.LevelApi;
import net.torvaren.api.level.LevelService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.reward.Reward;
import net.torvaren.api.reward.RewardContext;
import net.torvaren.api.reward.RewardHandler;
import net.torvaren.api.reward.RewardHandlers;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.locale.ConfiguredText;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.shared.reward.RewardPlaceholders;

import org.bukkit.entity.Player;

/**
 * Hands out a finished {@link Reward}: money, XP and levels go through the
 * services, commands run as the console, custom rewards go to whichever
 * registered handler owns them, and the player receives the reward's messages.
 */
@Singleton
public final class RewardGranter
{
    private final TorvarenCorePlugin plugin;
    private final EconomyService economy;
    private final ProfileService profiles;
    private final ConfiguredText texts;

    @Inject
    public RewardGranter(
        final TorvarenCorePlugin plugin, final EconomyService economy,
        final ProfileService profiles, final ConfiguredText texts
    )
    {
        this.plugin = plugin;
        this.economy = economy;
        this.profiles = profiles;
        this.texts = texts;
    }

    /**
     * The placeholders a reward can use, filled from the context and the
     * caller's own extras. Commands, custom amounts and every notice text
     * of a reward speak them alike.
     */
    public static Map<String, String> placeholders(final RewardContext context, final Map<String, String> extra)
    {
        // Insertion order is kept, and the caller's extras are put last. An extra with the same
        // key, such as "streak", replaces the built-in value.
        final Map<String, String> values = new LinkedHashMap<>();
        values.put("player", context.name());
        values.put("uuid", context.player().toString());
        values.put("streak", Integer.toString(context.streak()));
        values.put("source", context.source());
        values.put("detail", context.detail());
        values.putAll(extra);
        return values;
    }

    /**
     * Grant the reward. Money, XP and levels are handed to their services;
     * commands, custom rewards and messages run on the main thread. A failing
     * part is logged under its source and the rest still goes through. The
     * returned future completes once the service calls have finished.
     */
    public CompletableFuture<Void> give(
        final UUID uuid, final Reward reward, final RewardContext context,
        final Map<String, String> extra
    )
    {
        // An empty reward returns a completed future at once, and nothing is run or sent.
        if (reward.isEmpty())
        {
            return CompletableFuture.completedFuture(null);
        }

        final Map<String, String> values = placeholders(context, extra);

        // --- Async part: money and experience -------------------------

        final List<CompletableFuture<?>> work = new ArrayList<>();

        // Currencies are deposited only when the economy is enabled. An unknown currency id is
        // logged and skipped while the other currencies are still deposited.
        if (this.economy.enabled())
        {
            reward.currencies().forEach((id, amount) -> {
                final Optional<Currency> currency = this.economy.currency(id);
                if (currency.isEmpty())
                {
                    this.plugin.getLogger().warning("A " + context.source() + " reward names the unknown currency " + id);
                    return;
                }
                work.add(this.economy.deposit(uuid, currency.get(), amount.longValue()));
            });
        }

        // XP and levels are skipped without a log when no level service is registered, and also
        // when their amounts are zero or negative.
        final Optional<LevelService> levels = LevelApi.service();
        if (levels.isPresent() && reward.xp() > 0)
        {
            work.add(levels.get().addXp(uuid, reward.xp(), context.source()));
        }

        if (levels.isPresent() && reward.levels() > 0)
        {
            work.add(levels.get().addLevels(uuid, reward.levels(), context.source()));
        }

        // --- Sync part: commands, handlers and messages ---------------

        final Runnable sync = () -> {
            // Commands run in order as the console, with placeholders filled. A command that
            // throws is logged, and the loop continues with the next one.
            for (final String command : reward.commands())
            {
                final String line = RewardPlaceholders.command(command, values);
                try
                {
                    this.plugin.getServer().dispatchCommand(this.plugin.getServer().getConsoleSender(), line);
                }
                catch (final RuntimeException e)
                {
                    this.plugin.getLogger().log(Level.WARNING,
                        "The reward command '" + line + "' failed", e);
                }
            }
            reward.custom().forEach((id, value) -> {
                // Each custom entry goes to the handler registered for its id. Its value has
                // placeholders filled before the handler receives it.
                final Optional<RewardHandler> handler = RewardHandlers.global().find(id);
                if (handler.isEmpty())
                {
                    this.plugin.getLogger().warning("No plugin handles the custom reward " + id);
                    return;
                }
                try
                {
                    handler.get().give(context, RewardPlaceholders.fill(value, values));
                }
                catch (final RuntimeException e)
                {
                    this.plugin.getLogger().log(Level.WARNING, "The custom reward " + id + " failed", e);
                }
            });
            // Messages go only to a player who is online at the moment the main-thread part runs.
            // An offline player still gets commands and custom rewards.
            final Player player = this.plugin.getServer().getPlayer(uuid);
            if (player != null)
            {
                final Locale language = PlayerLocales.of(player, this.profiles);
                for (final NoticeText message : reward.messages())
                {
                    player.sendMessage(this.texts.render(values, message, language, uuid));
                }
            }
        };

        // Already on the main thread, the part runs immediately; otherwise it is scheduled. Either
        // way it is not part of the returned future.
        if (this.plugin.getServer().isPrimaryThread())
        {
            sync.run();
        }
        else
        {
            this.plugin.getServer().getScheduler().runTask(this.plugin, sync);
        }

        // Each service future is wrapped to log its failure and complete with null. As a result
        // allOf completes normally once every call has finished, even if some of them failed.
        final CompletableFuture<?>[] pending = work.stream()
            .map(future -> future.exceptionally(error -> {
                this.plugin.getLogger().log(Level.WARNING,
                    "A " + context.source() + " reward for " + context.name() + " failed", error);
                return null;
            }))
            .toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(pending);
    }
}
