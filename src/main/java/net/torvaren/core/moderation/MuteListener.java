/*
 * Blocks chat from players with an active cached mute and tells them why in their effective
 * locale. The message carries the reason, remaining time, mute id and appeal text. Quit events
 * clear the player's cache entry.
 */
package net.torvaren.core.moderation;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.shared.moderation.Durations;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Cancels chat for a muted player, with the reason and remaining time, and drops the cache on quit
 * so a long-lived server never accumulates stale entries.
 */
@Singleton
public final class MuteListener implements Listener {
    private final ModerationChannel channel;
    private final LocaleService locale;
    private final ProfileService profiles;

    @Inject
    public MuteListener(ModerationChannel channel, LocaleService locale, ProfileService profiles) {
        this.channel = channel;
        this.locale = locale;
        this.profiles = profiles;
    }

    /**
     * LOWEST runs this before other chat listeners, and ignoreCancelled skips chat that is already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // mute() also evicts an expired entry, so an expired mute lets the message through.
        ModerationChannel.Mute mute = channel.mute(event.getPlayer().getUniqueId());
        if (mute == null) return;
        event.setCancelled(true);
        // Permanent mutes (until zero or less) show the infinity sign. Otherwise the remaining
        // milliseconds are formatted; for example, an until 60000 ms ahead of now passes 60000 to
        // Durations.format.
        String remaining =
                mute.until() <= 0
                        ? "∞"
                        : Durations.format(
                                mute.until() - System.currentTimeMillis());
        event.getPlayer()
                .sendMessage(
                        locale.render(
                                "moderation.muted",
                                PlayerLocales.of(event.getPlayer(), profiles),
                                Placeholder.unparsed("reason", mute.reason()),
                                Placeholder.unparsed("remaining", remaining),
                                Placeholder.unparsed("id", mute.id()),
                                Placeholder.unparsed("appeal", mute.appeal())));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        channel.forget(event.getPlayer().getUniqueId());
    }
}
