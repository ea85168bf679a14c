/*
 * Filters public chat and serves the chat filter API over one ChatFilterEngine built from the
 * injected settings with a UTC clock. The chat listener and filter() both go through process. That
 * step asks the engine with a per-rule bypass check, publishes a ChatFilteredEvent whose
 * cancellation undoes the result, then gives the sender feedback and reports the violation.
 * check() only consults the engine, with no event, feedback or report. Per-player engine state is
 * released when the player quits.
 */
package net.torvaren.core.chatfilter;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.time.Clock;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.torvaren.api.event.EventBus;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.moderation.ChatFilterAction;
import net.torvaren.api.moderation.ChatFilterMatch;
import net.torvaren.api.moderation.ChatFilterResult;
import net.torvaren.api.moderation.ChatFilterRule;
import net.torvaren.api.moderation.ChatFilterService;
import net.torvaren.api.moderation.ChatFilteredEvent;
import net.torvaren.api.moderation.ChatMessage;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.core.moderation.ModerationChannel;
import net.torvaren.shared.chatfilter.ChatFilterEngine;
import net.torvaren.shared.chatfilter.ChatFilterSettings;
import net.torvaren.shared.chatfilter.ChatViolation;
import net.torvaren.shared.config.CoreConfig;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The Paper chat filter: filters async chat through the {@link ChatFilterEngine},
 * serves the {@link ChatFilterService} API, tells the sender what happened and
 * reports violations over the moderation channel.
 */
@Singleton
public final class PaperChatFilter implements ChatFilterService, Listener {
    /** Perm: skip the whole chat filter. */
    public static final String BYPASS = "torvaren.chatfilter.bypass";

    /**
     * Ends with a dot so locale keys can be appended directly; the constructor strips that dot to
     * log "chat-filter.yml: " before each problem.
     */
    private static final String KEY = "chat-filter.";

    private final TorvarenCorePlugin plugin;
    private final ChatFilterEngine engine;
    private final LocaleService locale;
    private final ProfileService profiles;
    private final ModerationChannel channel;
    private final EventBus events;
    private final CoreConfig config;
    private final PlainTextComponentSerializer plainText = PlainTextComponentSerializer.plainText();

    @Inject
    public PaperChatFilter(final TorvarenCorePlugin plugin, final ChatFilterSettings settings,
                           final LocaleService locale, final ProfileService profiles,
                           final ModerationChannel channel, final EventBus events, final CoreConfig config) {
        this.plugin = plugin;
        // Each instance builds its own engine, so rules registered through the API live only in
        // this object.
        this.engine = new ChatFilterEngine(settings, Clock.systemUTC());
        this.locale = locale;
        this.profiles = profiles;
        this.channel = channel;
        this.events = events;
        this.config = config;
        // Configuration problems from both the settings and the engine are only logged as
        // warnings; construction still completes.
        settings.problems().forEach(problem -> plugin.getLogger().warning(KEY.substring(0, KEY.length() - 1) + ".yml: " + problem));
        engine.problems().forEach(problem -> plugin.getLogger().warning(KEY.substring(0, KEY.length() - 1) + ".yml: " + problem));
    }

    /**
     * LOW runs before default-priority handlers such as the chat listener, so they read the
     * filtered text; ignoreCancelled skips chat another listener already cancelled.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(final AsyncChatEvent event) {
        final Player player = event.getPlayer();
        // A full bypass returns before the engine is consulted, so nothing is recorded for this
        // player.
        if (player.hasPermission(BYPASS)) {
            return;
        }
        // The check works on plain text, so any styling is ignored here.
        final String original = plainText.serialize(event.message());
        final ChatFilterResult result = process(player, ChatMessage.of(player.getUniqueId(), player.getName(), original));

        if (result.blocked()) {
            event.setCancelled(true);
        } else if (result.changed()) {
            // A changed message is set as unstyled text; when neither blocked nor changed the
            // original component is left in place.
            event.message(Component.text(result.text()));
        }
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        // Drops the engine's per-player state so it does not pile up for players who have left.
        engine.forget(event.getPlayer().getUniqueId());
    }

    // -- API surface -------------------------------------------------------

    @Override
    public ChatFilterResult check(final String text) {
        // No sender is involved, so no bypass applies and no event, feedback or report follows.
        return engine.check(Objects.requireNonNull(text, "text"));
    }

    @Override
    public ChatFilterResult filter(final ChatMessage message) {
        Objects.requireNonNull(message, "message");
        // anonymous/server messages are checked too, but have no sender to bypass
        final Player player = message.anonymous() ? null : plugin.getServer().getPlayer(message.sender());
        if (player != null && player.hasPermission(BYPASS)) {
            // A bypassing sender gets the text back unchanged without the engine being called.
            return ChatFilterResult.untouched(message.text());
        }
        return process(player, message);
    }

    @Override
    public List<String> rules() {
        return engine.rules();
    }

    @Override
    public void registerRule(final ChatFilterRule rule) {
        engine.register(rule);
    }

    @Override
    public void unregisterRule(final String id) {
        engine.unregister(id);
    }

    // -- pipeline ----------------------------------------------------------

    private ChatFilterResult process(final Player player, final ChatMessage message) {
        // Rule-level bypass: a player holding BYPASS plus "." plus the rule id, e.g.
        // "torvaren.chatfilter.bypass.caps", skips that rule only; a null player bypasses
        // nothing.
        final ChatFilterResult result = engine.filter(message, rule -> player != null
                && player.hasPermission(BYPASS + "." + rule));
        // Clean results return early, so no event is published for ordinary chat.
        if (result.clean()) {
            return result;
        }

        // A listener that cancels the event leaves the message untouched.
        final ChatFilteredEvent filtered = new ChatFilteredEvent(message, result, config.serverId());
        // Published before feedback and report, so a cancelling listener suppresses both and
        // onChat neither cancels nor rewrites the message.
        events.publish(filtered);
        if (filtered.cancelled()) {
            return ChatFilterResult.untouched(message.text());
        }

        if (player != null) {
            feedback(player, result);
            report(player, ChatViolation.of(message, result, engine.settings()));
        }
        return result;
    }

    /** Tells the sender what happened: blocked beats warned beats changed. */
    private void feedback(final Player player, final ChatFilterResult result) {
        final Locale language = PlayerLocales.of(player, profiles);
        // With a REPLACE match and a WARN match but no blocking one, the WARN match is shown and
        // its rule supplies the reason.
        Optional<ChatFilterMatch> shown = result.blocking();
        if (shown.isEmpty()) {
            shown = first(result, ChatFilterAction.WARN);
        }
        if (shown.isEmpty()) {
            shown = first(result, ChatFilterAction.REPLACE);
        }
        shown.ifPresent(match -> player.sendMessage(locale.render(
                KEY + switch (match.action()) {
                    case BLOCK -> "blocked";
                    case WARN -> "warned";
                    // Any action other than BLOCK and WARN uses the "changed" message.
                    default -> "changed";
                },
                language,
                Placeholder.component("reason", reason(language, match.rule())))));
    }

    /** Per-rule reasons come from the locale; custom rules fall back to a neutral one. */
    private Component reason(final Locale language, final String rule) {
        final String key = KEY + "reason." + rule;
        // A raw lookup that returns the key itself counts as missing: rule "caps" without
        // "chat-filter.reason.caps" renders "chat-filter.reason.custom".
        return locale.render(locale.raw(key, language).equals(key) ? KEY + "reason.custom" : key, language);
    }

    private static Optional<ChatFilterMatch> first(final ChatFilterResult result, final ChatFilterAction action) {
        return result.matches().stream().filter(match -> match.action() == action).findFirst();
    }

    private void report(final Player player, final ChatViolation violation) {
        // Nothing is sent when the violation has no content.
        if (violation.empty()) {
            return;
        }
        // The JSON is built now on the calling thread; the online check runs later because a
        // scheduled task may start after the player quits.
        final JsonObject message = violation.toJson();
        final Runnable send = () -> {
            if (player.isOnline()) {
                channel.sendChatViolation(player, message);
            }
        };
        // the report is sent from the main thread
        if (plugin.getServer().isPrimaryThread()) {
            send.run();
            return;
        }
        try {
            plugin.getServer().getScheduler().runTask(plugin, send);
        } catch (final RuntimeException ignored) {
            // the task could not be scheduled: drop the report
        }
    }
}
