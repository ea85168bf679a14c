/*
 * Produces the localized Adventure components that show JoinMes to command senders. language picks
 * the receiver's locale, and render turns a message key into a component in that locale. resolver
 * gathers the placeholders of one JoinMe for that receiver, and entry combines them into a
 * clickable list line with hover text. Every method takes the receiver, so both the language and
 * the name disguise are decided per viewer.
 */
package net.torvaren.core.joinme;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.torvaren.api.joinme.JoinMe;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.player.ViewerRules;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.server.NetworkServer;
import net.torvaren.api.server.ServerDirectory;
import net.torvaren.api.server.ServerGroup;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.joinme.JoinMePlaceholders;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Draws a JoinMe in the receiver's language for messages and labels. */
@Singleton
public final class JoinMeView {

  /** The command prefix a list entry runs when clicked, followed by the JoinMe id. */
  public static final String CLICK = "/joinme join ";

  private final LocaleService locale;
  private final ProfileService profiles;
  private final ServerDirectory directory;
  private final CoreConfig config;

  @Inject
  public JoinMeView(
      LocaleService locale,
      ProfileService profiles,
      ServerDirectory directory,
      CoreConfig config) {
    this.locale = locale;
    this.profiles = profiles;
    this.directory = directory;
    this.config = config;
  }

  /**
   * Players get the locale that PlayerLocales derives from their profile. The console and any
   * other sender fall back to the configured default, read as a language tag.
   */
  public Locale language(CommandSender sender) {
    return sender instanceof Player player
        ? PlayerLocales.of(player, profiles)
        : Locale.forLanguageTag(config.defaultLocale());
  }

  public Component render(CommandSender sender, String key, TagResolver... resolvers) {
    return locale.render(key, language(sender), resolvers);
  }

  /** Placeholders for one JoinMe, the creator name reaches the receiver that sees through the disguise. */
  public TagResolver resolver(CommandSender viewer, JoinMe joinMe) {
    // Non-player senders always see the real creator name. A player sees it only when ViewerRules
    // allows it for their id, the creator and the realname permission.
    boolean revealed = !(viewer instanceof Player player)
        || ViewerRules.revealsRealName(
            player.getUniqueId(),
            joinMe.creator(),
            player.hasPermission("torvaren.nick.realname"));
    Map<String, String> values = JoinMePlaceholders.values(joinMe, revealed, System.currentTimeMillis());

    Map<String, Component> rich = new HashMap<>();
    // The directory's display name is used when there is one. Otherwise the raw group gets its
    // first letter uppercased, so group "bedwars" shows as "Bedwars", and an empty group shows
    // "?".
    rich.put(
        "group",
        locale.format(
            directory
                .group(joinMe.group())
                .map(ServerGroup::displayName)
                .orElseGet(
                    () ->
                        joinMe.group().isEmpty()
                            ? "?"
                            : joinMe.group().substring(0, 1).toUpperCase(Locale.ROOT)
                                + joinMe.group().substring(1))));
    rich.put(
        "server_display",
        locale.format(
            directory.byName(joinMe.server()).map(NetworkServer::displayName).orElse(joinMe.server())));
    // The key is "joinme.state." plus the lowercased enum constant name, rendered in the viewer's
    // language like every other text.
    rich.put("state", render(viewer, "joinme.state." + joinMe.state().name().toLowerCase(Locale.ROOT)));
    return JoinMePlaceholders.resolver(values, rich);
  }

  /** The list entry with its click target and hover text. */
  public Component entry(CommandSender viewer, JoinMe joinMe) {
    // The resolver is built once, so the line and its hover text share the same values and the
    // same time snapshot.
    TagResolver resolver = resolver(viewer, joinMe);
    return render(viewer, "joinme.list-entry", resolver)
        .clickEvent(ClickEvent.runCommand(CLICK + joinMe.id()))
        .hoverEvent(HoverEvent.showText(render(viewer, "joinme.list-hover", resolver)));
  }
}
