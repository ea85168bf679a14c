/*
 * Builds and shows a paged inventory overview of every server in the ServerDirectory. Directory
 * entries are joined with status snapshots from NetworkStatusService by lower-cased name. open
 * first shows a page built from the cached statuses, then asks for a refresh and, back on the main
 * thread, rebuilds the same page if a NetworkOverview is still open. build lays out the frame, a
 * summary item, one card per server on the page, and a bottom bar with refresh, close and page
 * arrows. Clicking the card of another online server sends a Connect request over the proxy's
 * plugin-messaging channel.
 */
package net.torvaren.core.network;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.server.GameState;
import net.torvaren.api.server.NetworkServer;
import net.torvaren.api.server.ServerDirectory;
import net.torvaren.api.server.ServerGroup;
import net.torvaren.api.server.ServerStatus;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.gui.ClickContext;
import net.torvaren.core.gui.ItemBuilder;
import net.torvaren.core.gui.Menu;
import net.torvaren.core.gui.MenuButton;
import net.torvaren.core.gui.MenuService;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.status.NetworkStatusService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The network overview.
 *
 * <p>Every server in the directory gets a button, laid out by {@link NetworkLayout}. Each shows
 * its state in colour, a bar for how full it is, and the measurements that exist for it.
 *
 * <p>The inventory opens at once with the cached statuses and is rebuilt once a refresh completes,
 * if the overview is still open.
 */
@Singleton
public final class NetworkMenu {

    /** The plugin-messaging channel used to ask the proxy for a transfer. */
    public static final String CHANNEL = "BungeeCord";

    /** A server running below this is flagged as slow. */
    private static final double HEALTHY_TPS = 18.0D;

    /**
     * Width of each fill bar in half-block characters, passed to NetworkLayout.filled and used for
     * the grey remainder.
     */
    private static final int BAR_SEGMENTS = 10;

    /**
     * Formats the local clock time shown as the summary's last update.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Card colours by condition, chosen by colorFor; materialFor picks concrete blocks in the same
     * order of checks.
     */
    private static final TextColor GOOD = TextColor.color(0x4ADE80);
    private static final TextColor WARN = TextColor.color(0xFACC15);
    private static final TextColor BUSY = TextColor.color(0xFB923C);
    private static final TextColor DOWN = TextColor.color(0xF87171);

    private final TorvarenCorePlugin plugin;
    private final MenuService menus;
    private final LocaleService locale;
    private final ServerDirectory directory;
    private final NetworkStatusService status;
    private final CoreConfig config;
    private final ProfileService profiles;

    @Inject
    public NetworkMenu(TorvarenCorePlugin plugin, MenuService menus, LocaleService locale,
                       ServerDirectory directory, NetworkStatusService status,
                       CoreConfig config, ProfileService profiles) {
        this.plugin = plugin;
        this.menus = menus;
        this.locale = locale;
        this.directory = directory;
        this.status = status;
        this.config = config;
        this.profiles = profiles;
    }

    public void open(Player player) {
        // Opening from outside always starts at the first page.
        open(player, 0);
    }

    private void open(Player player, int page) {
        // The cached statuses are shown first, so the menu appears without waiting for the
        // refresh.
        menus.open(player, build(player, status.statuses(), page));
        // Rebuild with the fresh figures, but only if the player still has the overview open.
        status.refresh().thenAccept(fresh -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The callback is scheduled onto the main thread before it touches the inventory,
            // because the refresh future may complete elsewhere. Checking the open menu's type,
            // and not just that some menu is open, leaves other menus alone. The same page index
            // is rebuilt, and build clamps it if the server count has shrunk.
            if (player.isOnline()
                    && menus.openMenu(player).filter(NetworkOverview.class::isInstance).isPresent()) {
                menus.open(player, build(player, fresh, page));
            }
        }));
    }

    private Menu build(Player player, List<ServerStatus> statuses, int requestedPage) {
        Locale target = PlayerLocales.of(player, profiles);
        List<NetworkServer> servers = directory.servers();
        // Keys are lower-cased so that directory names match statuses regardless of case. When two
        // statuses collapse to one key the first one wins, which keeps toMap from throwing.
        Map<String, ServerStatus> byName = statuses.stream()
                .collect(Collectors.toMap(entry -> entry.name().toLowerCase(Locale.ROOT), Function.identity(),
                        (first, second) -> first));
        // Every directory server gets a status, made up as offline when none was reported, so the
        // counts cover the whole directory; statuses for names outside the directory are dropped.
        List<ServerStatus> known = servers.stream().map(server -> statusOf(byName, server)).toList();
        int online = (int) known.stream().filter(ServerStatus::online).count();

        int pages = NetworkLayout.pages(servers.size());
        // Clamping turns a stale index into the last page: page 3 of a network that is now two
        // pages long opens zero-based page 1.
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        // Zero-based page 1 covers servers 16 to 31, cut off at the directory size.
        int from = page * NetworkLayout.PER_PAGE;
        int to = Math.min(servers.size(), from + NetworkLayout.PER_PAGE);
        List<NetworkServer> shown = servers.subList(from, to);
        int rows = NetworkLayout.rows(shown.size());

        Menu menu = new NetworkOverview(locale.render("network.overview.title", target,
                Placeholder.unparsed("online", String.valueOf(online)),
                Placeholder.unparsed("total", String.valueOf(servers.size()))), rows);
        frame(menu, rows);
        // Slot 4 is the middle of the top row, between the accent panes in slots 3 and 5.
        menu.button(4, new MenuButton(summary(target, known, online, servers.size()), noop()));

        List<Integer> slots = NetworkLayout.slots(shown.size());
        for (int i = 0; i < shown.size(); i++) {
            NetworkServer server = shown.get(i);
            // Each card's status comes from statusOf again, so a server without a report gets a
            // fresh offline status.
            menu.button(slots.get(i), serverButton(target, server, statusOf(byName, server)));
        }

        // This is the first slot of the last row. With three rows it is 18, so refresh lands on
        // 21, close on 23, and the arrows on 18 and 26.
        int bottom = (rows - 1) * 9;
        // Refresh button: reopens the current page with new figures.
        menu.button(bottom + 3, new MenuButton(
                ItemBuilder.of(Material.CLOCK)
                        .name(locale.render("network.overview.refresh", target))
                        .lore(locale.render("network.overview.refresh-hint", target))
                        .build(),
                context -> open(context.player(), page)));
        menu.button(bottom + 5, new MenuButton(
                ItemBuilder.of(Material.BARRIER).name(locale.render("menu.close", target)).build(),
                context -> plugin.getServer().getScheduler().runTask(plugin, () -> context.player().closeInventory())));
        if (page > 0) {
            menu.button(bottom, new MenuButton(
                    ItemBuilder.of(Material.ARROW).name(locale.render("network.overview.previous", target,
                            Placeholder.unparsed("page", String.valueOf(page)),
                            Placeholder.unparsed("pages", String.valueOf(pages)))).build(),
                    context -> open(context.player(), page - 1)));
        }
        if (page < pages - 1) {
            menu.button(bottom + 8, new MenuButton(
                    ItemBuilder.of(Material.ARROW).name(locale.render("network.overview.next", target,
                            Placeholder.unparsed("page", String.valueOf(page + 2)),
                            Placeholder.unparsed("pages", String.valueOf(pages)))).build(),
                    context -> open(context.player(), page + 1)));
        }
        return menu;
    }

    private static ServerStatus statusOf(Map<String, ServerStatus> byName, NetworkServer server) {
        // The offline default is built on every call, even when a status exists, and is stamped
        // with the current instant.
        return byName.getOrDefault(server.name().toLowerCase(Locale.ROOT),
                ServerStatus.offline(server.name(), Instant.now()));
    }

    private void frame(Menu menu, int rows) {
        // Each pane is named with a single space, which replaces the default item name in its
        // tooltip.
        ItemStack border = ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE).name(Component.space()).build();
        ItemStack accent = ItemBuilder.of(Material.CYAN_STAINED_GLASS_PANE).name(Component.space()).build();
        ItemStack inner = ItemBuilder.of(Material.GRAY_STAINED_GLASS_PANE).name(Component.space()).build();
        int size = rows * 9;
        for (int slot = 0; slot < size; slot++) {
            int row = slot / 9;
            boolean edge = row == 0 || row == rows - 1;
            ItemStack pane = edge ? border : inner;
            // Slots 3 and 5 flank the summary. size - 5 is the bottom-row slot between refresh and
            // close, which is 22 in a three-row menu.
            if (slot == 3 || slot == 5 || slot == size - 5) {
                pane = accent;
            }
            menu.button(slot, new MenuButton(pane, noop()));
        }
    }

    private ItemStack summary(Locale target, List<ServerStatus> known, int online, int total) {
        // Players and capacity count only online servers, so an offline server adds nothing to
        // either total.
        int players = known.stream().filter(ServerStatus::online).mapToInt(ServerStatus::players).sum();
        int capacity = known.stream().filter(ServerStatus::online).mapToInt(ServerStatus::maxPlayers).sum();
        // TPS is averaged only over online servers with the torvaren flag, the same ones whose
        // cards show metrics; with none, the TPS line is left out instead of showing 0.
        List<ServerStatus> measured = known.stream().filter(ServerStatus::online)
                .filter(ServerStatus::torvaren).toList();
        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(locale.render("network.overview.players", target,
                Placeholder.unparsed("players", String.valueOf(players)),
                Placeholder.unparsed("max", String.valueOf(capacity))));
        lore.add(locale.render("network.overview.servers", target,
                Placeholder.unparsed("online", String.valueOf(online)),
                Placeholder.unparsed("total", String.valueOf(total))));
        if (!measured.isEmpty()) {
            double tps = measured.stream().mapToDouble(ServerStatus::tps).average().orElse(0.0D);
            lore.add(locale.render("network.overview.tps", target,
                    Placeholder.unparsed("tps", String.format(Locale.ROOT, "%.1f", tps))));
        }
        lore.add(locale.render("network.overview.updated", target,
                Placeholder.unparsed("time", LocalTime.now(ZoneId.systemDefault()).format(TIME))));
        lore.add(Component.empty());
        lore.add(locale.render("network.overview.legend", target));
        return ItemBuilder.of(Material.NETHER_STAR)
                .name(locale.render("network.overview.summary", target))
                .lore(lore)
                .build();
    }

    private MenuButton serverButton(Locale target, NetworkServer server, ServerStatus entry) {
        // The card for the server this code runs on is found by its configured id, ignoring case;
        // it glows and gets no connect action.
        boolean here = server.name().equalsIgnoreCase(config.serverId());
        TextColor color = colorFor(entry);
        // Italic is switched off explicitly because item names and lore render italic by default.
        Component name = ((TextComponent) Component.text("\u25cf ", color).decoration(TextDecoration.ITALIC, false))
                .append(locale.format(server.displayName()));
        List<Component> lore = new ArrayList<>();
        lore.add(locale.render("network.card.group", target,
                Placeholder.unparsed("group", directory.group(server.group())
                        .map(ServerGroup::displayName)
                        .map(this::plain)
                        .orElse(server.group())),
                Placeholder.unparsed("server", server.name())));
        lore.add(Component.empty());
        if (!entry.online()) {
            lore.add(locale.render("network.card.offline", target));
        } else {
            // An online server with an UNKNOWN state reads as plainly online, unless it is full,
            // in which case GameStateNames picks the name.
            Component state = entry.state() == GameState.UNKNOWN && !entry.full()
                    ? locale.render("network.card.online", target)
                    : GameStateNames.render(locale, entry, target);
            lore.add(locale.render("network.card.state", target, Placeholder.component("state", state)));
            lore.add(locale.render("network.card.players", target,
                    Placeholder.unparsed("players", String.valueOf(entry.players())),
                    Placeholder.unparsed("max", String.valueOf(entry.maxPlayers())),
                    Placeholder.component("bar", bar(entry.players(), entry.maxPlayers(), color))));
            // A negative latency is shown as unknown instead of as a number.
            lore.add(entry.latencyMillis() >= 0L
                    ? locale.render("network.card.ping", target,
                    Placeholder.unparsed("ping", String.valueOf(entry.latencyMillis())))
                    : locale.render("network.card.ping-unknown", target));
            if (entry.torvaren()) {
                lore.add(locale.render("network.card.tps", target,
                        Placeholder.unparsed("tps", String.format(Locale.ROOT, "%.1f", entry.tps())),
                        Placeholder.unparsed("mspt", String.format(Locale.ROOT, "%.1f", entry.mspt()))));
                lore.add(locale.render("network.card.memory", target,
                        Placeholder.unparsed("used", String.valueOf(entry.usedMemoryMb())),
                        Placeholder.unparsed("max", String.valueOf(entry.maxMemoryMb()))));
                lore.add(locale.render("network.card.uptime", target,
                        Placeholder.unparsed("uptime", UptimeFormat.compact(entry.uptimeSeconds()))));
            } else {
                lore.add(locale.render("network.card.no-metrics", target));
            }
            // An empty version string skips the line instead of showing a blank value.
            if (!entry.version().isEmpty()) {
                lore.add(locale.render("network.card.version", target,
                        Placeholder.unparsed("version", entry.version())));
            }
        }
        lore.add(Component.empty());
        lore.add(locale.render(here ? "network.card.here"
                : entry.online() ? "network.card.connect" : "network.card.unreachable", target));

        // The stack size mirrors the player count, clamped to 1 to 64 because a stack can be
        // neither empty nor larger than 64: 0 players shows 1, and 120 shows 64.
        ItemStack icon = ItemBuilder.of(materialFor(entry))
                .amount(Math.max(1, Math.min(64, entry.players())))
                .name(name)
                .lore(lore)
                .glow(here)
                .build();
        // Only other online servers connect on click; this server and offline ones get the noop
        // handler.
        if (!here && entry.online()) {
            return new MenuButton(icon, context -> connect(context.player(), server.name()));
        }
        return new MenuButton(icon, noop());
    }

    private Component bar(int players, int max, TextColor color) {
        // Filled segments use the card colour and the rest dark grey, always BAR_SEGMENTS in
        // total; 3 of 20 players gives round(1.5) = 2 filled segments.
        int filled = NetworkLayout.filled(players, max, BAR_SEGMENTS);
        return ((TextComponent) Component.text("\u258c".repeat(filled), color)
                .append(Component.text("\u258c".repeat(BAR_SEGMENTS - filled), NamedTextColor.DARK_GRAY)))
                .decoration(TextDecoration.ITALIC, false);
    }

    /**
     * Parses formatted text and returns it as plain text, for use in an unparsed placeholder.
     */
    private String plain(String text) {
        return PlainTextComponentSerializer.plainText().serialize(locale.format(text));
    }

    private static TextColor colorFor(ServerStatus entry) {
        // The checks run in priority order, so an offline server is red whatever else holds, and
        // low TPS only matters for a joinable server that reports measurements.
        if (!entry.online()) {
            return DOWN;
        }
        if (!entry.joinable()) {
            return BUSY;
        }
        if (entry.torvaren() && entry.tps() < HEALTHY_TPS) {
            return WARN;
        }
        return GOOD;
    }

    /**
     * The icon material for a server's condition, matching the colours of {@link #colorFor}.
     */
    private static Material materialFor(ServerStatus entry) {
        // Keeps the same order of checks as colorFor, so the icon and the name's dot always agree.
        if (!entry.online()) {
            return Material.RED_CONCRETE;
        }
        if (!entry.joinable()) {
            return Material.ORANGE_CONCRETE;
        }
        if (entry.torvaren() && entry.tps() < HEALTHY_TPS) {
            return Material.YELLOW_CONCRETE;
        }
        return Material.LIME_CONCRETE;
    }

    private static Consumer<ClickContext> noop() {
        // Resends the inventory to the client, which resyncs any slot the client changed locally
        // on the click.
        return context -> context.player().updateInventory();
    }

    private void connect(Player player, String serverName) {
        // The payload is two modified-UTF strings, the subchannel name and then the target server,
        // which is the layout of the BungeeCord Connect request.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF("Connect");
            out.writeUTF(serverName);
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        // Bukkit sends only on an outgoing channel that the plugin has registered.
        player.sendPluginMessage(plugin, CHANNEL, bytes.toByteArray());
        // Close the menu on the next tick once the transfer has been requested.
        plugin.getServer().getScheduler().runTask(plugin, () -> player.closeInventory());
    }

    /** Typed so an open overview can be told from any other menu. */
    private static final class NetworkOverview extends Menu {

        NetworkOverview(Component title, int rows) {
            super(title, rows);
        }
    }
}
