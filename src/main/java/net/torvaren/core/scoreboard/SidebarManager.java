/*
 * Renders each player's sidebar from the highest-priority provider that applies to them. A timer
 * calls updateAll every ten ticks, and update resolves the provider's lines and title, then writes
 * them into the player's own scoreboard as scores named line-0, line-1 and so on. lineCounts
 * remembers how many lines each player was shown, so that leftover entries can be reset and hide
 * can tell whether there is anything to remove. refresh redraws a single player on demand, but
 * only while the timer is running.
 */
package net.torvaren.core.scoreboard;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.torvaren.api.event.Subscription;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.api.SidebarProvider;
import net.torvaren.core.api.SidebarService;
import net.torvaren.core.display.PriorityRegistry;
import net.torvaren.core.locale.PlayerLocales;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Zeichnet die Sidebar jedes Spielers:
 *
 * <ul>
 *   <li>waehlt je Spieler den zutreffenden {@link SidebarProvider} mit der hoechsten Prioritaet</li>
 *   <li>schreibt dessen Titel und Zeilen in das Scoreboard des Spielers</li>
 *   <li>entfernt ueberzaehlige Zeilen und blendet die Sidebar ohne Zeilen aus</li>
 *   <li>aktualisiert alle Spieler in festem Takt auf dem Haupt-Thread</li>
 * </ul>
 */
@Singleton
public final class SidebarManager implements SidebarService {

    /** Name des Scoreboard-Objectives der Sidebar. */
    private static final String OBJECTIVE_NAME = "torvaren";

    /** Hoechstzahl der angezeigten Zeilen. */
    private static final int MAX_LINES = 15;

    /** Servertakte zwischen zwei Aktualisierungen. */
    private static final long UPDATE_INTERVAL_TICKS = 10L;

    private final TorvarenCorePlugin plugin;
    private final PlayerBoards boards;
    private final LocaleService locale;
    private final ProfileService profiles;

    /** Wie viele Zeilen jeder Spieler gerade angezeigt bekommt. */
    private final Map<UUID, Integer> lineCounts = new ConcurrentHashMap<>();

    /** Die registrierten Sidebar-Provider nach Prioritaet. */
    private final PriorityRegistry<SidebarProvider> providers = new PriorityRegistry<>("sidebar provider");

    /**
     * Non-null exactly while the timer runs; refresh uses it to tell whether the manager is
     * started.
     */
    private BukkitTask task;

    @Inject
    public SidebarManager(TorvarenCorePlugin plugin, PlayerBoards boards, LocaleService locale, ProfileService profiles) {
        this.plugin = plugin;
        this.boards = boards;
        this.locale = locale;
        this.profiles = profiles;
    }

    /** Startet die regelmaessige Aktualisierung aller Spieler. */
    public void start() {
        // The first update comes after one interval, not immediately.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::updateAll, UPDATE_INTERVAL_TICKS, UPDATE_INTERVAL_TICKS);
    }

    /** Haelt die regelmaessige Aktualisierung an. */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public Subscription register(SidebarProvider provider, int priority) {
        return providers.register(provider, priority);
    }

    /** {@inheritDoc} */
    @Override
    public Optional<SidebarProvider> active(Player player) {
        // The registry's first provider whose appliesTo returns true for this player wins.
        return providers.first(provider -> provider.appliesTo(player));
    }

    /** {@inheritDoc} */
    @Override
    public void refresh(Player player) {
        // Outside the running phase a refresh is ignored instead of drawing a board that would
        // never be updated.
        if (task != null && player.isOnline()) {
            update(player);
        }
    }

    /**
     * Vergisst die Zeilenzahl eines Spielers, wenn er den Server verlaesst.
     *
     * @param player der Spieler
     */
    public void handleQuit(Player player) {
        lineCounts.remove(player.getUniqueId());
    }

    /** Aktualisiert alle verbundenen Spieler; ohne Provider und ohne angezeigte Sidebars nichts. */
    private void updateAll() {
        // With no providers but sidebars still shown, the loop still runs so that update can hide
        // them.
        if (providers.isEmpty() && lineCounts.isEmpty()) {
            return;
        }
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            update(player);
        }
    }

    /** Schreibt Titel und Zeilen des aktiven Providers in die Sidebar des Spielers. */
    private void update(Player player) {
        Optional<SidebarProvider> provider = active(player);

        // A provider's lines go through providers.call; an empty result, like having no provider
        // at all, counts as no lines.
        List<Component> lines = provider
                .flatMap(value -> providers.call(value, () -> value.lines(player)))
                .orElse(List.of());
        if (lines.isEmpty()) {
            hide(player);
            return;
        }

        // The board is fetched only after lines are known, so players without a sidebar never get
        // a scoreboard created by this path.
        Scoreboard board = boards.board(player);
        // provider is present here because non-empty lines imply it; if the title call yields
        // nothing, the localized "sidebar.title" is used instead.
        Component title = providers.call(provider.get(), () -> provider.get().title(player))
                .orElseGet(() -> locale.render("sidebar.title", PlayerLocales.of(player, profiles), player.getUniqueId()));
        // The objective is created and put in the sidebar slot once; later updates reuse it.
        Objective objective = board.getObjective(OBJECTIVE_NAME);
        if (objective == null) {
            objective = board.registerNewObjective(OBJECTIVE_NAME, Criteria.DUMMY, title);
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            // Punktzahlen neben den Zeilen ausblenden
            objective.numberFormat(NumberFormat.blank());
        }
        // Set on every update so a changed or animated title takes effect.
        objective.displayName(title);

        // At most 15 lines are drawn; a provider returning 20 shows only the first 15.
        int size = Math.min(lines.size(), MAX_LINES);
        for (int i = 0; i < size; i++) {
            // With three lines, line-0 gets score 3, line-1 gets 2 and line-2 gets 1, so they
            // appear top to bottom in list order.
            Score score = objective.getScore(entryFor(i));
            // Die Sidebar sortiert absteigend, die erste Zeile bekommt also die hoechste Zahl
            score.setScore(size - i);
            Component line = lines.get(i);
            // Eine fehlende Zeile wird leer statt gar nicht angezeigt
            score.customName(line == null ? Component.empty() : line);
        }

        // Zeilen entfernen, die beim letzten Mal noch angezeigt wurden
        int previous = lineCounts.getOrDefault(player.getUniqueId(), 0);
        // If five lines were shown before and three now, line-3 and line-4 are reset.
        for (int i = size; i < previous; i++) {
            board.resetScores(entryFor(i));
        }
        // Stored after the reset loop so that the next update compares against this count.
        lineCounts.put(player.getUniqueId(), size);
    }

    /** Blendet die Sidebar des Spielers aus, falls sie angezeigt wird. */
    private void hide(Player player) {
        // A player with no recorded count has no sidebar shown, so nothing is unregistered.
        if (lineCounts.remove(player.getUniqueId()) == null) {
            return;
        }
        // existing avoids creating a scoreboard just to hide a sidebar.
        boards.existing(player.getUniqueId())
                .map(scoreboard -> scoreboard.getObjective(OBJECTIVE_NAME))
                .ifPresent(Objective::unregister);
    }

    /**
     * Der Score-Eintrag einer Zeile; der sichtbare Text kommt aus dem eigenen Namen des Scores.
     *
     * @param index die Zeilennummer
     * @return der Eintrag dieser Zeile
     */
    private static String entryFor(int index) {
        // Entries stay fixed per index, so a line's score is reused across updates while its
        // visible text changes through customName.
        return "line-" + index;
    }
}
