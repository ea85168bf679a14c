/*
 * Turns placeholder token bodies into strings for one player (resolve) or for a viewer/target pair
 * (resolveRelational). It reads only state the injected services already hold: cached profiles,
 * the realtime player snapshot, and the clan, economy, daily-reward and server-status caches.
 * resolve matches exact tokens first and hands anything else to resolvePrefixed, which tries each
 * parameterised family in a fixed order and answers null when none claims the key. The nick and
 * player services are optional. Without the player service, rank, real-rank, data, visibility and
 * world tokens resolve null or fall back, and the locale comes from the cached profile instead.
 */
package net.torvaren.core.bridge;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.torvaren.api.Torvaren;
import net.torvaren.api.admin.NoticeText;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.economy.EconomyService;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.nick.NickService;
import net.torvaren.api.player.NetworkPlayer;
import net.torvaren.api.player.PlayerService;
import net.torvaren.api.player.RankDisplay;
import net.torvaren.api.profile.PlayerProfile;
import net.torvaren.api.reward.DailyStatus;
import net.torvaren.api.server.NetworkServer;
import net.torvaren.api.server.ServerStatus;
import net.torvaren.api.social.Clan;
import net.torvaren.api.social.ClanMember;
import net.torvaren.api.social.ClanRole;
import net.torvaren.core.cosmetics.CosmeticPlaceholders;
import net.torvaren.core.stats.StatPlaceholder;
import net.torvaren.core.stats.StatPlaceholders;

/**
 * Resolves {@code %torvaren_…%} tokens for the platform's placeholder expansion, kept Bukkit-free
 * like {@link LegacyCodes}.
 *
 * <p>Coverage: the player's primary-currency {@code balance} (any other currency via
 * {@code balance_<currency>}), {@code level} / {@code xp}, {@code locale}, network facts
 * ({@code brand}, {@code network_online}, {@code server}, {@code server_name}) plus
 * {@code server_status_<server>} / {@code server_online_<server>} / {@code server_max_<server>}, and
 * the social block ({@code has_clan}, {@code clan_tag}, {@code clan_tag_raw}, {@code clan_color},
 * {@code clan_members}, {@code clan_leader}, {@code clan_role_id}, {@code clan_role},
 * {@code clan_name}).
 *
 * <p>Localised names/labels are rendered in the player's {@link LocaleService locale} through the
 * supplied {@code text} renderer. Resolution is a synchronous read of already-cached state: a missing
 * cache entry yields the neutral "" / 0, while a token that isn't known yields {@code null}.
 */
public final class TorvarenPlaceholders {

  /**
   * Prefixes are matched after lower-casing, so tokens are case-insensitive. realrank_ and
   * clan_data_ do not begin with rank_ or data_, so no family captures another's keys.
   */
  private static final String DATA_PREFIX = "data_";
  private static final String RANK_PREFIX = "rank_";
  private static final String REAL_RANK_PREFIX = "realrank_";
  private static final String CLAN_DATA_PREFIX = "clan_data_";
  private static final String DAILY_PREFIX = "daily_";

  /**
   * Branding, server id, profiles, clans, economy, locale, daily rewards, cosmetics, stats and
   * server status are all read through this on each call.
   */
  private final Torvaren torvaren;
  private final NickService nicks;
  private final PlayerService players;
  /**
   * Flattens every Component this class produces into the returned string: rank chrome, clan tags,
   * localised labels and notices.
   */
  private final Function<Component, String> text;

  /** A resolver over the full stack without nick substitution. */
  public TorvarenPlaceholders(final Torvaren torvaren) {
    // No nick service: nick tokens fall back to the cached profile name, and nicked always reads
    // false.
    this(torvaren, null);
  }

  /** A resolver with nick substitution for {@code %torvaren_nick%} / {@code %torvaren_realname%}. */
  public TorvarenPlaceholders(final Torvaren torvaren, final NickService nicks) {
    // No player service here, so rank, real-rank, data and relational snapshot tokens resolve
    // null. The text renderer is plain-text serialisation, which drops all styling.
    this(torvaren, nicks, null, PlainTextComponentSerializer.plainText()::serialize);
  }

  /**
   * A resolver for relational ({@code %rel_…%}) placeholders plus the core flat set — the rank /
   * data / visibility / reveal-the-real-name tokens.
   *
   * @param torvaren         the full stack
   * @param nicks             the nick service (nullable when nicks are off)
   * @param players           the realtime player state ranks / data / visibility come from
   * @param text              renders rank chrome ({@code %torvaren_rank_prefix%}) to plain/legacy text
   */
  public TorvarenPlaceholders(
      final Torvaren torvaren,
      final NickService nicks,
      final PlayerService players,
      final Function<Component, String> text) {
    this.torvaren = torvaren;
    this.nicks = nicks;
    this.players = players;
    this.text = text;
  }

  /**
   * Resolves a <b>relational</b> {@code %rel_…%} token for the given {@code viewer}/{@code target}
   * pair. The target's snapshot is read once; a {@code null} target resolves {@code null}, an
   * offline one "" / {@code false}. A token this doesn't handle returns {@code null}.
   *
   * <ul>
   *   <li>{@code rel_data_<attr>} — the target's own attribute as the viewer may read it
   *   <li>{@code rel_rank_<part>} — the target's rank chrome (prefix/suffix/label/color/weight):
   *       the display rank, or the real rank for a viewer who may pierce a nick or the target himself
   *   <li>{@code rel_visible} — {@code "true"} if the viewer may see the target (vanish)
   *   <li>{@code rel_world} — the target's world when the viewer may see him, else ""
   *   <li>{@code rel_nick} — the target's shown nick; {@code rel_realname} — the real name the
   *       viewer may see (the nick to anyone but him, unless the viewer may pierce it)
   * </ul>
   *
   * @param viewer              the player viewing (may be {@code null} for a console/anonymous viewer)
   * @param viewerSeesRealNames whether {@code viewer} may pierce a nick to see real names
   * @param target              the target (may be {@code null} when absent)
   * @param params              the token body after {@code rel_}
   * @return the resolved value, or {@code null} when {@code params} isn't a relational token
   */
  public String resolveRelational(
      final UUID viewer, final boolean viewerSeesRealNames, final UUID target, final String params) {
    // A missing target is the only case where even the nick tokens resolve null.
    if (target == null) {
      return null;
    }
    // Lower-cased once with the root locale, so matching does not depend on the server's default
    // locale.
    final String known = params.toLowerCase(Locale.ROOT);
    // Nick fields resolve even without a player service.
    switch (known) {
      case "nick":     return nickName(target);
      // Example: a viewer looking at a nicked target sees the nick unless viewerSeesRealNames is
      // set, while the target looking at himself sees his real name. A null viewer never equals
      // the target.
      case "realname": return viewerSeesRealNames || target.equals(viewer) ? realName(target) : nickName(target);
      default:
    }
    if (players == null) {
      return null;
    }
    // Read once and shared by every branch below, so one resolution sees a single snapshot; it is
    // empty when the target is offline.
    final Optional<NetworkPlayer> snapshot = players.online(target);
    if (known.startsWith(RANK_PREFIX)) {
      // Same pierce rule as realname: privileged viewers and the target himself get the real rank,
      // everyone else the display rank. An offline target uses RankDisplay.NONE.
      final boolean pierce = viewerSeesRealNames || target.equals(viewer);
      return rankPart(known.substring(RANK_PREFIX.length()),
          snapshot.map(p -> pierce ? p.realRank() : p.rank()).orElse(RankDisplay.NONE));
    }
    if (known.startsWith(DATA_PREFIX)) {
      // The viewer is passed through so the attribute service can apply per-viewer read rules.
      return data(known.substring(DATA_PREFIX.length()), viewer, snapshot);
    }
    return switch (known) {
      // An offline target is neither visible nor in a world.
      case "visible" -> String.valueOf(snapshot.map(p -> players.canSee(viewer, p)).orElse(false));
      case "world"   -> snapshot.filter(p -> players.canSee(viewer, p)).map(NetworkPlayer::world).orElse("");
      default        -> null;
    };
  }

  /**
   * Resolves {@code params} (the token body after {@code torvaren_}) for {@code player}.
   *
   * @param player the player the placeholder is evaluated for, or {@code null}
   * @param params the token body, e.g. {@code balance_gold}
   * @return the resolved value, or {@code null} when {@code params} is unknown
   */
  public String resolve(final UUID player, final String params) {
    // Exact tokens are tried first; only when none matches does the key reach the prefix families.
    // A flat name such as balance or server_name is therefore never parsed as a prefixed one.
    final String key = params.toLowerCase(Locale.ROOT);
    return switch (key) {
      case "brand"   -> torvaren.branding().name();
      case "server"  -> torvaren.serverId();
      // This server's display name from the registry, falling back to its raw id when no server is
      // registered under that name.
      case "server_name" -> torvaren.servers().byName(torvaren.serverId())
          .map(NetworkServer::displayName).orElse(torvaren.serverId());
      // primary() is empty while the economy is disabled, and balance then answers "0".
      case "balance" -> balance(player, primary().orElse(null));
      // Level and XP come only from the cached profile; an uncached player reads "0".
      case "level"   -> profile(player).map(p -> String.valueOf(p.getLevel())).orElse("0");
      case "xp"      -> profile(player).map(p -> String.valueOf(p.getXp())).orElse("0");
      case "xp_required" -> profile(player).map(p -> String.valueOf(p.xpForNextLevel())).orElse("0");
      // For example, a German-Germany locale yields de-DE; no player or no known locale yields "".
      case "locale"  -> locale(player).map(Locale::toLanguageTag).orElse("");
      case "language" -> locale(player).map(TorvarenPlaceholders::languageName).orElse("");
      case "nick"     -> nickName(player);
      case "realname" -> realName(player);
      // Short-circuits to false for a console evaluation or when nicks are off.
      case "nicked"   -> String.valueOf(player != null && nicks != null && nicks.isNicked(player));
      case "world"     -> snapshot(player).map(NetworkPlayer::world).orElse("");
      case "vanished" -> String.valueOf(snapshot(player).map(NetworkPlayer::vanished).orElse(false));
      // Only online servers count. Statuses of 12 online, 5 offline and 3 online give 15 players
      // here and 2 for network_servers_online.
      case "network_online" -> String.valueOf(torvaren.serverStatus().statuses().stream()
          .filter(ServerStatus::online).mapToInt(ServerStatus::players).sum());
      case "network_servers_online" -> String.valueOf(torvaren.serverStatus()
          .statuses().stream().filter(ServerStatus::online).count());
      case "has_clan" -> String.valueOf(clan(player).isPresent());
      // Needs both a clan and the clans service; the formatted tag Component is then flattened
      // through text.
      case "clan_tag" -> clan(player)
          .flatMap(c -> torvaren.clans().map(service -> service.formatTag(c)))
          .map(text).orElse("");
      case "clan_tag_raw" -> clan(player).map(Clan::tag).orElse("");
      case "clan_name"    -> clan(player).map(Clan::name).orElse("");
      case "clan_color"   -> clan(player).map(Clan::color).orElse("");
      case "clan_members" -> clan(player).map(c -> String.valueOf(c.size())).orElse("0");
      case "clan_leader"  -> clan(player)
          .flatMap(c -> c.member(c.leader())).map(ClanMember::name).orElse("");
      case "clan_role_id" -> clanRole(player).map(ClanRole::id).orElse("");
      case "clan_role"    -> clanRole(player)
          .map(role -> text.apply(torvaren.locale().render(
              "clan.role." + role.id(), locale(player).orElse(Locale.ENGLISH)))).orElse("");
      // Every token not listed above, including unknown ones, goes to resolvePrefixed, which
      // returns null for unknown keys.
      default -> resolvePrefixed(player, key);
    };
  }

  private Optional<Clan> clan(final UUID player) {
    // Empty for a console evaluation or when the clans service is absent.
    return player == null ? Optional.empty() : torvaren.clans().flatMap(c -> c.clanOf(player));
  }

  private Optional<ClanRole> clanRole(final UUID player) {
    // The player's role within his own clan; empty if the clan has no role entry for him.
    return clan(player).flatMap(c -> c.role(player));
  }

  /** The parameterised families: {@code clan_data_*}, cosmetics, stats, {@code daily_*}, ranks,
   * data, {@code balance_<currency>} and the {@code server_*} / {@code group_*} families (status
   * keyed by server name). */
  private String resolvePrefixed(final UUID player, final String key) {
    // Families are tried in this order. The first one that claims the key answers, even with null,
    // so later families never see it.
    if (key.startsWith(CLAN_DATA_PREFIX)) {
      final String dataKey = key.substring(CLAN_DATA_PREFIX.length());
      // "" both for a missing data key and for a player without a clan.
      return clan(player).flatMap(c -> c.data(dataKey)).orElse("");
    }
    // Cosmetic and stat candidates are checked before the generic families. If their service is
    // absent, the token resolves null, like an unknown one.
    if (CosmeticPlaceholders.candidate(key)) {
      // A resolver is built on each call and given the notice renderer, so cosmetic notices come
      // out in the player's locale.
      return torvaren.cosmetics()
          .map(service -> new CosmeticPlaceholders(service, this::notice).resolve(player, key))
          .orElse(null);
    }
    if (StatPlaceholder.candidate(key)) {
      // Stats format numbers through numberLocale, which falls back to the root locale rather than
      // English.
      return torvaren.stats()
          .map(service -> new StatPlaceholders(service, this::numberLocale).resolve(player, key))
          .orElse(null);
    }
    if (key.startsWith(DAILY_PREFIX)) {
      return daily(player, key.substring(DAILY_PREFIX.length()));
    }
    // Flat fallbacks without a viewer; viewer-specific reads go through the relational path.
    if (key.startsWith(RANK_PREFIX) && players != null) {
      // Without a player service the rank, real-rank and data families are skipped, and such keys
      // end as null. An offline player gets RankDisplay.NONE.
      return rankPart(key.substring(RANK_PREFIX.length()),
          snapshot(player).map(NetworkPlayer::rank).orElse(RankDisplay.NONE));
    }
    if (key.startsWith(REAL_RANK_PREFIX) && players != null) {
      return rankPart(key.substring(REAL_RANK_PREFIX.length()),
          snapshot(player).map(NetworkPlayer::realRank).orElse(RankDisplay.NONE));
    }
    if (key.startsWith(DATA_PREFIX) && players != null) {
      // The viewer is null here, so the attribute service sees a read with no viewing player.
      return data(key.substring(DATA_PREFIX.length()), null, snapshot(player));
    }
    if (key.startsWith("balance_")) {
      // An unknown currency id makes the whole token unknown (null). A known currency with no
      // cached profile reads "0".
      return economy().currency(key.substring("balance_".length()))
          .map(currency -> balance(player, currency)).orElse(null);
    }
    if (key.startsWith("server_online_")) {
      // In every server_* family, a server with no status entry resolves null.
      return status(key.substring("server_online_".length()))
          .map(s -> String.valueOf(s.players())).orElse(null);
    }
    if (key.startsWith("server_max_")) {
      return status(key.substring("server_max_".length()))
          .map(s -> String.valueOf(s.maxPlayers())).orElse(null);
    }
    if (key.startsWith("server_status_")) {
      return status(key.substring("server_status_".length()))
          .map(s -> s.online() ? "online" : "offline").orElse(null);
    }
    if (key.startsWith("server_state_")) {
      // "offline", "full" for a full joinable server, else the state's lower-cased name.
      return status(key.substring("server_state_".length()))
          .map(s -> !s.online() ? "offline"
              : s.full() && s.state().joinable() ? "full"
              : s.state().name().toLowerCase(Locale.ROOT)).orElse(null);
    }
    if (key.startsWith("group_joinable_")) {
      // The number of joinable servers in a group.
      final String group = key.substring("group_joinable_".length());
      // Servers in the group without a status entry are dropped. The result is always a count, "0"
      // for an empty group, never null.
      return String.valueOf(torvaren.servers().byGroup(group).stream()
          .map(NetworkServer::name)
          .map(this::status).flatMap(Optional::stream)
          .filter(ServerStatus::joinable).count());
    }
    if (key.startsWith("server_ping_")) {
      // Latency in milliseconds, never negative.
      return status(key.substring("server_ping_".length()))
          .map(s -> String.valueOf(Math.max(0L, s.latencyMillis()))).orElse(null);
    }
    if (key.startsWith("group_online_")) {
      // Players across the group's online servers.
      final String group = key.substring("group_online_".length());
      // Unlike group_joinable_, this sums players, and only from servers reporting online.
      return String.valueOf(torvaren.servers().byGroup(group).stream()
          .map(NetworkServer::name)
          .map(this::status).flatMap(Optional::stream)
          .filter(ServerStatus::online)
          .mapToInt(ServerStatus::players).sum());
    }
    // No family claimed the key, so the token is reported as unknown.
    return null;
  }

  /** The daily-reward block: {@code streak} · {@code best} · {@code claims} · {@code next} (the
   * streak the next claim continues) · {@code available}. Null ⇒ the feature is off or the part is
   * unknown. */
  private String daily(final UUID player, final String part) {
    // With the feature off, every part answers null, so daily tokens look unknown rather than
    // zero.
    if (torvaren.dailyRewards().isEmpty()) {
      return null;
    }
    // Only the cached status is read; an absent player or an uncached status yields the defaults
    // below.
    final Optional<DailyStatus> status = player == null ? Optional.empty()
        : torvaren.dailyRewards().flatMap(s -> s.cached(player));
    return switch (part) {
      case "streak"    -> String.valueOf(status.map(DailyStatus::streak).orElse(0));
      case "best"      -> String.valueOf(status.map(DailyStatus::bestStreak).orElse(0));
      case "claims"    -> String.valueOf(status.map(DailyStatus::claims).orElse(0L));
      // Defaults to 1, not 0, when no status is cached.
      case "next"      -> String.valueOf(status.map(DailyStatus::nextStreak).orElse(1));
      case "available" -> String.valueOf(status.map(DailyStatus::claimable).orElse(false));
      default          -> null;
    };
  }

  /** A notice in the viewer's locale — rendered through his bundle when its key resolves there,
   * else its text formatted as it stands. */
  private String notice(final UUID player, final NoticeText notice) {
    // Notices fall back to English, unlike numberLocale, which falls back to the root locale.
    final Locale target = locale(player).orElse(Locale.ENGLISH);
    final String key = notice.template(target);
    final LocaleService locale = torvaren.locale();
    // A raw lookup that returns the key itself is treated as unresolved, and the template is then
    // formatted as literal text instead of rendered from the bundle.
    final Component shown = locale.raw(key, target).equals(key)
        ? locale.format(key) : locale.render(key, target);
    return text.apply(shown);
  }

  /** The viewer's locale for number formatting — root when unknown. */
  private Locale numberLocale(final UUID player) {
    return locale(player).orElse(Locale.ROOT);
  }

  /** One part of a rank ({@code label} raw; the chrome through the platform renderer), or
   * {@code null} when {@code part} isn't a rank part. */
  private String rankPart(final String part, final RankDisplay rank) {
    return switch (part) {
      case "label"  -> rank.label();
      case "prefix" -> text.apply(rank.prefix());
      case "suffix" -> text.apply(rank.suffix());
      // Colour is produced only for a known rank, converted by LegacyCodes; an unknown rank gives
      // "" rather than a default code.
      case "color"  -> rank.known() ? LegacyCodes.color(rank.nameColor()) : "";
      case "weight" -> String.valueOf(rank.weight());
      default       -> null;
    };
  }

  /** A data read — {@code null} when the attribute isn't registered, "" when the target has no
   * readable value. */
  private String data(final String attribute, final UUID viewer, final Optional<NetworkPlayer> target) {
    // Registration is checked first. An unregistered attribute is an unknown token (null); a
    // registered one reads "" for an offline target or when there is no readable value.
    return players.attributes().get(attribute).isEmpty()
        ? null
        : target.flatMap(p -> players.attributes().value(attribute, viewer, p)).orElse("");
  }

  /** The realtime snapshot — empty when the service is absent or the player is offline. */
  private Optional<NetworkPlayer> snapshot(final UUID player) {
    return player == null || players == null ? Optional.empty() : players.online(player);
  }

  private Optional<java.util.Locale> locale(final UUID player) {
    if (player == null) {
      return Optional.empty();
    }
    // The player service's locale takes precedence. Without it, the profile's stored language tag
    // is parsed, so an uncached profile gives an empty result.
    if (players != null) {
      return Optional.of(players.locale(player));
    }
    return profile(player).map(PlayerProfile::getLocale).map(Locale::forLanguageTag);
  }

  /** "Русский" / "Deutsch" / "English" — the language named in itself (autonyms). */
  static String languageName(final Locale locale) {
    // Displaying the language in its own locale gives the autonym. Only the first character is
    // upper-cased with that locale's rules, so français becomes Français. An empty name, as for
    // Locale.ROOT, falls back to the tag und.
    final String display = locale.getDisplayLanguage(locale);
    return display.isEmpty() ? locale.toLanguageTag()
        : display.substring(0, 1).toUpperCase(locale) + display.substring(1);
  }

  /** The nick the network shows for {@code player}: the realtime snapshot's name, else the durable
   * nick store, else (not nicked / offline) the player's own name, else "". */
  private String nickName(final UUID player) {
    if (player == null) {
      return "";
    }
    // The order is online snapshot, then nick store, then realName. With no player service the
    // snapshot step is always empty.
    final Optional<NetworkPlayer> here = snapshot(player);
    if (here.isPresent()) {
      return here.get().shownName();
    }
    final Optional<String> nick = nicks == null ? Optional.empty() : nicks.shownNick(player);
    // orElseGet defers the realName lookup to the case where no nick is stored.
    return nick.orElseGet(() -> realName(player));
  }

  /** The REAL identity of {@code player} ({@code %torvaren_realname%}), unlike
   * {@code %torvaren_nick%}. */
  private String realName(final UUID player) {
    if (player == null) {
      return "";
    }
    final Optional<NetworkPlayer> here = snapshot(player);
    if (here.isPresent()) {
      return here.get().realName();
    }
    // Offline: the nick store's record, else the cached profile's name.
    final Optional<String> real = nicks == null ? Optional.empty() : nicks.realName(player);
    // "" for a player known to neither the nick store nor the profile cache.
    return real.or(() -> profile(player).map(PlayerProfile::getName)).orElse("");
  }

  private EconomyService economy() {
    return torvaren.economy();
  }

  private Optional<Currency> primary() {
    // Empty while disabled, so primaryCurrency is only called when the economy is enabled.
    return economy().enabled()
        ? Optional.of(economy().primaryCurrency())
        : Optional.empty();
  }

  private String balance(final UUID player, final Currency currency) {
    // enabled is checked again here because balance_<currency> reaches this method without going
    // through primary().
    if (currency == null || !economy().enabled()) {
      return "0";
    }
    return profile(player).map(p -> String.valueOf(p.balance(currency))).orElse("0");
  }

  private Optional<PlayerProfile> profile(final UUID player) {
    // Only the profile cache is consulted; a player whose profile isn't cached reads as absent
    // everywhere profile is used.
    return player == null ? Optional.empty() : torvaren.profiles().getCached(player);
  }

  private Optional<ServerStatus> status(final String name) {
    return torvaren.serverStatus().status(name);
  }
}
