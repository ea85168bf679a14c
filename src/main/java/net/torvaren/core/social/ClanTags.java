/*
 * Renders an online player's clan tag for tablist and chat. tag reads the player's clan from
 * ClanMirror, formats it through BackendClanService, and gives nothing for a nicked player. The
 * tablist and chat hooks read the mirror's current format to choose prefix or suffix, and the chat
 * hook also offers the tag as a placeholder.
 */
package net.torvaren.core.social;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.torvaren.api.nick.NickApi;
import net.torvaren.core.api.ChatDecorator;
import net.torvaren.core.api.TablistContributor;
import net.torvaren.shared.social.ClanTagFormat;

import org.bukkit.entity.Player;

/**
 * Tablist and chat hooks that render an online player's clan tag from the {@link ClanMirror}, formatted
 * by {@link BackendClanService#formatTag}. Nicked players show no tag.
 */
@Singleton
public final class ClanTags {

    /** Placeholder key under which the chat hook supplies the clan tag. */
    public static final String PLACEHOLDER = "clan_tag";
    private final ClanMirror mirror;
    private final BackendClanService clans;
    @Inject
    public ClanTags(ClanMirror mirror, BackendClanService clans) {
        this.mirror = mirror;
        this.clans = clans;
    }

    /** The player's clan tag; empty for a nicked player. */
    public Optional<Component> tag(Player player) {
        // When no nick service is present, the player counts as not nicked.
        boolean hidden = NickApi.service()
                .map(nicks -> nicks.isNicked(player.getUniqueId()))
                .orElse(false);
        if (hidden) {
            return Optional.empty();
        }
        // A player with no clan in the mirror gives empty.
        return mirror.clanOf(player.getUniqueId()).map(clans::formatTag);
    }
    public TablistContributor tablist() {
        return new TablistContributor() {
            @Override
            public Component prefix(Player viewer, Player target) {
                // before picks the side, so for a given format only one of prefix or suffix can
                // carry the tag.
                return shown(target, display -> display.tablist() && display.before());
            }

            @Override
            public Component suffix(Player viewer, Player target) {
                return shown(target, display -> display.tablist() && !display.before());
            }
        };
    }
    public ChatDecorator chat() {
        return new ChatDecorator() {
            @Override
            public Component prefix(Player source, Audience viewer) {
                return shown(source, display -> display.chat() && display.before());
            }

            @Override
            public Component suffix(Player source, Audience viewer) {
                return shown(source, display -> display.chat() && !display.before());
            }

            @Override
            public Map<String, Component> placeholders(Player source, Audience viewer) {
                // The placeholder is always present, as an empty component when there is no tag,
                // whatever the format's chat and before flags say.
                return Map.of(PLACEHOLDER, tag(source).orElse(Component.empty()));
            }
        };
    }

    private Component shown(Player player, Predicate<ClanTagFormat> where) {
        // The format is read from the mirror on every call, so a sync changes placement right
        // away.
        return where.test(mirror.display()) ? tag(player).orElse(Component.empty()) : Component.empty();
    }
}
