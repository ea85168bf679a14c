/*
 * Keeps each online player's tab list in step with rank and presence. The refreshAll method runs
 * on the timer after start and on every join. It renders header and footer in each viewer's
 * locale, then syncTeams rebuilds that viewer's own board so every online player sits in a team
 * named by TeamSortKeys. Quit and rename remove the leaving or old name from managed teams on each
 * board. Contributors are asked afresh on every refresh, so a registration takes effect at the
 * next one, and the task field serves as the running flag that refresh checks.
 */
package net.torvaren.core.tablist;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.brand.Branding;
import net.torvaren.api.event.Subscription;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.api.TablistContributor;
import net.torvaren.core.api.TablistService;
import net.torvaren.core.display.DisplayParts;
import net.torvaren.core.display.PriorityRegistry;
import net.torvaren.core.locale.PlayerLocales;
import net.torvaren.core.permission.PermissionSnapshots;
import net.torvaren.core.rank.RankFormatProvider;
import net.torvaren.core.scoreboard.AnimatedTitle;
import net.torvaren.core.scoreboard.PlayerBoards;
import net.torvaren.core.vanish.VanishService;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * The tab list: a localized header and footer with the visible online
 * count and an animated brand title, and a rank-sorted player list with rank
 * prefixes, suffixes and name colors. Each player gets a team on every
 * viewer's board whose name encodes the rank weight, so name order is rank
 * order. A periodic refresh rebuilds header, footer and teams. Registered
 * contributors may append header and footer lines and add prefixes and
 * suffixes.
 */
@Singleton
public final class TablistManager implements TablistService {

    /** Full refresh interval, five seconds. */
    private static final long REFRESH_INTERVAL_TICKS = 100L;

    private final TorvarenCorePlugin plugin;
    private final PlayerBoards boards;
    private final RankFormatProvider ranks;
    private final LocaleService locale;
    private final PermissionSnapshots snapshots;
    private final ProfileService profiles;
    private final VanishService vanish;
    private final AnimatedTitle title;
    /**
     * One registry feeds header lines, footer lines, prefixes and suffixes.
     */
    private final PriorityRegistry<TablistContributor> contributors =
            new PriorityRegistry<>("tab list contributor");
    /**
     * Set while the timer runs and null after stop; refresh uses it to ignore calls while stopped.
     */
    private BukkitTask task;

    @Inject
    public TablistManager(TorvarenCorePlugin plugin, PlayerBoards boards,
            RankFormatProvider ranks, LocaleService locale,
            PermissionSnapshots snapshots, MiniMessage miniMessage,
            Branding branding, ProfileService profiles, VanishService vanish) {
        this.plugin = plugin;
        this.boards = boards;
        this.ranks = ranks;
        this.locale = locale;
        this.snapshots = snapshots;
        this.profiles = profiles;
        this.vanish = vanish;
        // Built once and shared, so every viewer sees the same animation, advanced one frame per
        // refresh.
        this.title = AnimatedTitle.brand(miniMessage, branding);
    }

    /** Starts the periodic refresh. */
    public void start() {
        // The first run comes one interval after start, then repeats at the same interval on the
        // main server thread.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin,
                this::refreshAll, REFRESH_INTERVAL_TICKS, REFRESH_INTERVAL_TICKS);
    }

    /** Stops refreshing. Contributors and client state stay as they were. */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    @Override
    public Subscription register(TablistContributor contributor, int priority) {
        return contributors.register(contributor, priority);
    }

    @Override
    public void refresh() {
        // Ignored while stopped, so an API call before start or after stop changes nothing.
        if (task != null) {
            refreshAll();
        }
    }

    /** Refreshes everyone so the new player shows up everywhere. */
    public void handleJoin(Player player) {
        // A full refresh and not a targeted one: the newcomer needs a team on every board, every
        // other player on its own board, and every header shows a new online count.
        refreshAll();
    }

    /** Drops the leaver from every other board so no stale entry lingers. */
    public void handleQuit(Player player) {
        // every viewer has its own scoreboard, so the entry is removed from each
        for (var viewer : plugin.getServer().getOnlinePlayers()) {
            // The leaver's own board is skipped and left as it is.
            if (viewer.getUniqueId().equals(player.getUniqueId())) {
                continue;
            }
            removeEntry(boards.board(viewer), player.getName());
        }
    }

    /**
     * Drops the entry under the previous name from every board, then syncs
     * each board's teams so the player shows up under the new name.
     */
    public void handleRename(Player player, String previousName) {
        for (var viewer : plugin.getServer().getOnlinePlayers()) {
            var board = boards.board(viewer);
            // When the name did not actually change, nothing is removed and syncTeams finds the
            // entry already in place.
            if (!previousName.equals(player.getName())) {
                removeEntry(board, previousName);
            }
            // Every board is synced because the team key embeds the name, so the new name gets a
            // new team.
            syncTeams(viewer, board);
        }
    }

    /** Refreshes header, footer, names and ordering for everyone online. */
    public void refreshAll() {
        // Taken once before the loop so all viewers get the same frame in one refresh.
        var frame = title.next();
        for (var player : plugin.getServer().getOnlinePlayers()) {
            // The same null argument is passed for every viewer, so all headers show one count
            // unless vanish state changes during the loop.
            var online = String.valueOf(vanish.visibleCount(null));
            // Each player's permission snapshot is renewed once per cycle, before that player's
            // tab list is rendered and synced.
            snapshots.refresh(player);
            var header = locale.render("tablist.header", PlayerLocales.of(player, profiles),
                    player.getUniqueId(), Placeholder.component("title", frame),
                    Placeholder.unparsed("online", online));
            var footer = locale.render("tablist.footer", PlayerLocales.of(player, profiles),
                    player.getUniqueId(),
                    Placeholder.unparsed("online", online));
            player.sendPlayerListHeaderAndFooter(
                    DisplayParts.lines(header,
                            contributors.collectAll(contributor -> contributor.header(player))),
                    DisplayParts.lines(footer,
                            contributors.collectAll(contributor -> contributor.footer(player))));
            // Each viewer has its own board, so looping over all viewers visits every board once
            // per refresh.
            syncTeams(player, boards.board(player));
        }
    }

    /**
     * Places every online player into its sort-key team on this viewer's
     * board. A managed team under an outdated key loses the entry and is
     * unregistered once empty. Prefixes put contributor parts before the rank
     * prefix, suffixes put them after the rank suffix.
     */
    private void syncTeams(Player viewer, Scoreboard board) {
        // Every board gets every target, so one refresh does viewers times targets team updates.
        for (var target : plugin.getServer().getOnlinePlayers()) {
            var key = TeamSortKeys.sortKey(ranks.weight(target), target.getName());
            var current = board.getEntryTeam(target.getName());
            // Only managed teams are changed, so teams from elsewhere keep their names; adding the
            // entry to the managed team below then moves it there, since an entry belongs to one
            // team per board.
            if (current != null && !current.getName().equals(key) && TeamSortKeys.isManaged(current.getName())) {
                current.removeEntry(target.getName());
                // Empty outdated teams, for example after a rank change, are unregistered so old
                // keys do not pile up.
                if (current.getEntries().isEmpty()) {
                    current.unregister();
                }
            }
            // The key holds both weight and name, so each player gets a team of its own.
            var team = board.getTeam(key);
            if (team == null) {
                team = board.registerNewTeam(key);
            }
            // Contributor prefixes go first and the rank prefix last; suffixes take the reverse
            // order, so the rank parts always sit next to the name.
            List<Component> prefixes = new ArrayList<>(contributors.collect(
                    contributor -> contributor.prefix(viewer, target)));
            prefixes.add(ranks.prefix(target));
            var suffixes = new ArrayList<Component>();
            suffixes.add(ranks.suffix(target));
            suffixes.addAll(contributors.collect(
                    contributor -> contributor.suffix(viewer, target)));
            // Prefix, suffix and color are rewritten on every refresh, which picks up rank and
            // contributor changes.
            team.prefix(DisplayParts.prefix(prefixes));
            team.suffix(DisplayParts.suffix(suffixes));
            team.color(ranks.nameColor(target));
            // Skips the add when the entry is already in this team.
            if (!team.hasEntry(target.getName())) {
                team.addEntry(target.getName());
            }
        }
    }

    /**
     * Removes the entry from its managed team on one board, unregistering the
     * team when it empties.
     */
    private static void removeEntry(Scoreboard board, String entry) {
        var team = board.getEntryTeam(entry);
        // Foreign teams are left alone; only managed teams lose the entry.
        if (team != null && TeamSortKeys.isManaged(team.getName())) {
            team.removeEntry(entry);
            if (team.getEntries().isEmpty()) {
                team.unregister();
            }
        }
    }
}
