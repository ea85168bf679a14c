/*
 * Handles Paper async chat in two stages: onChat rewrites the message body once per send, then
 * installs a renderer that builds the final line separately for each viewer. The body keeps its
 * MiniMessage markup, handed to the locale service, only for senders with the format perk.
 * Everyone else has the tags stripped. The renderer picks the viewer's locale and tints the body
 * with the rank chat color. It then fills the "chat.line" template's prefix, name, suffix and
 * message slots, passing them through ChatDecorations only when a decorator is registered.
 */
package net.torvaren.core.chat;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.display.DisplayParts;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.core.nick.NickPerks;
import net.torvaren.core.rank.RankFormatProvider;
import net.torvaren.shared.config.CoreConfig;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Renders public chat with the resolved prefix, name, and suffix.
 * Sender formatting permissions apply only to the message body.
 */
@Singleton
public final class AsyncChatListener implements Listener {
    private final RankFormatProvider ranks;
    private final LocaleService locale;
    private final MiniMessage miniMessage;
    private final CoreConfig config;
    private final NickPerks perks;
    private final ProfileService profiles;
    private final ChatDecorations decorations;
    /**
     * Flattens the incoming component to a string, so any styling the message already carried is
     * gone before the perk check.
     */
    private final PlainTextComponentSerializer plainText = PlainTextComponentSerializer.plainText();

    @Inject
    public AsyncChatListener(
            final RankFormatProvider ranks,
            final LocaleService locale,
            final MiniMessage miniMessage,
            final CoreConfig config,
            final NickPerks perks,
            final ProfileService profiles,
            final ChatDecorations decorations
    ) {
        this.ranks = ranks;
        this.locale = locale;
        this.miniMessage = miniMessage;
        this.config = config;
        this.perks = perks;
        this.profiles = profiles;
        this.decorations = decorations;
    }

    @EventHandler
    public void onChat(final AsyncChatEvent event) {
        final Player player = event.getPlayer();

        // MiniMessage formatting is kept only when the sender has the chat format perk.
        final String raw = plainText.serialize(event.message());
        // With the perk the raw string goes to locale.format; without it MiniMessage.stripTags
        // removes the tags, so "<red>hi" is sent as "hi".
        final Component body = perks.has(player, "torvaren.chat.format")
                ? locale.format(raw)
                : Component.text(miniMessage.stripTags(raw));
        // Replacing the event message here means the renderer and later listeners receive the
        // rewritten body, not the original component.
        event.message(body);

        // Paper calls the renderer once per audience member, which is what lets the locale and the
        // decorations differ per viewer.
        event.renderer(this::render);
    }

    private Component render(final Player source, final Component sourceDisplayName, final Component message, final Audience viewer) {
        // Players get their own locale through PlayerLocales; the console and other non-player
        // audiences fall back to the configured default language tag.
        final java.util.Locale viewerLocale = viewer instanceof Player player
                ? PlayerLocales.of(player, profiles)
                : java.util.Locale.forLanguageTag(config.defaultLocale());
        final TextColor chatColor = ranks.chatColor(source);
        // colorIfAbsent keeps a color the body already has; a null rank chat color leaves the body
        // as it is.
        final Component body = chatColor == null ? message : message.colorIfAbsent(chatColor);
        // Without decorators the plain slots suffice; otherwise each slot goes
        // through the decorators for this viewer.
        if (!decorations.any()) {
            // Fast path: the single rank prefix and suffix are wrapped through DisplayParts
            // directly, with no per-viewer calls.
            return locale.render("chat.line", viewerLocale, source.getUniqueId(),
                    Placeholder.component("prefix", DisplayParts.prefix(List.of(ranks.prefix(source)))),
                    Placeholder.component("name", Component.text(source.getName(), ranks.nameColor(source))),
                    Placeholder.component("suffix", DisplayParts.suffix(List.of(ranks.suffix(source)))),
                    Placeholder.component("message", body));
        }
        final List<TagResolver> slots = new ArrayList<>();
        slots.add(Placeholder.component("prefix", decorations.prefix(source, viewer, ranks.prefix(source))));
        // The name slot is never decorated: it is always the real account name in the rank name
        // color, unlike the other three slots.
        slots.add(Placeholder.component("name", Component.text(source.getName(), ranks.nameColor(source))));
        slots.add(Placeholder.component("suffix", decorations.suffix(source, viewer, ranks.suffix(source))));
        slots.add(Placeholder.component("message", decorations.message(source, viewer, body)));
        // Decorator placeholders are appended after the four fixed slots, all under the same
        // "chat.line" template.
        decorations.placeholders(source, viewer).forEach((key, value) -> slots.add(Placeholder.component(key, value)));
        return locale.render("chat.line", viewerLocale, source.getUniqueId(), slots.toArray(TagResolver[]::new));
    }
}
