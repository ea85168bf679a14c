/* Part of the stand-in Paper server: scoreboards with objectives, scores and teams, and the ScoreboardManager. */
package net.torvaren.stubs.server;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Imitates Bukkit scoreboards as maps guarded by the board's monitor, with sidebar() as an extra
 * that lists the sidebar lines sorted by score, then by entry.
 */
public final class StandInScoreboard implements Scoreboard {
    private final Map<String, Obj> objectives = new LinkedHashMap<>();
    private final Map<String, TeamImpl> teams = new LinkedHashMap<>();

    /** The manager: one main board, any number of new ones. */
    static final class Manager implements ScoreboardManager {
        private final StandInScoreboard main = new StandInScoreboard();

        @Override public Scoreboard getMainScoreboard() { return main; }
        @Override public Scoreboard getNewScoreboard() { return new StandInScoreboard(); }
    }

    @Override
    public synchronized Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Obj objective = new Obj(name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    @Override public synchronized Objective getObjective(String name) { return objectives.get(name); }

    @Override
    public synchronized Objective getObjective(DisplaySlot slot) {
        return objectives.values().stream().filter(o -> o.slot == slot).findFirst().orElse(null);
    }


    @Override
    public synchronized void resetScores(String entry) {
        for (Obj objective : objectives.values()) objective.scores.remove(entry);
    }

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team by that name already exists");
        TeamImpl team = new TeamImpl(name);
        teams.put(name, team);
        return team;
    }

    @Override public synchronized Team getTeam(String name) { return teams.get(name); }

    @Override
    public synchronized Team getEntryTeam(String entry) {
        return teams.values().stream().filter(t -> t.entries.contains(entry)).findFirst().orElse(null);
    }


    /** The sidebar lines top-down (custom name or entry, with the score), for tests and readers. */
    public synchronized java.util.List<String> sidebar() {
        Objective objective = getObjective(DisplaySlot.SIDEBAR);
        if (objective == null) return java.util.List.of();
        return ((Obj) objective).scores.values().stream()
                .sorted((a, b) -> b.score != a.score ? Integer.compare(b.score, a.score) : a.entry.compareTo(b.entry))
                .map(s -> s.customName != null ? Text.plain(s.customName) : s.entry).toList();
    }

    private final class Obj implements Objective {
        private final String name;
        private Component displayName;
        private DisplaySlot slot;
        private NumberFormat format;
        private final Map<String, ScoreImpl> scores = new LinkedHashMap<>();
        private boolean registered = true;

        Obj(String name, Component displayName) { this.name = name; this.displayName = displayName; }

        private void check() { if (!registered) throw new IllegalStateException("Unregistered scoreboard component"); }

        @Override public String getName() { return name; }
        @Override public Component displayName() { check(); return displayName; }
        @Override public void displayName(Component name) { check(); this.displayName = name; }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            check();
            synchronized (StandInScoreboard.this) {
                for (Obj other : objectives.values()) if (other.slot == slot && slot != null) other.slot = null;
                this.slot = slot;
            }
        }

        @Override public NumberFormat numberFormat() { return format; }
        @Override public void numberFormat(NumberFormat format) { this.format = format; }

        @Override
        public Score getScore(String entry) {
            check();
            synchronized (StandInScoreboard.this) {
                return scores.computeIfAbsent(entry, e -> new ScoreImpl(this, e));
            }
        }


        @Override
        public void unregister() {
            check();
            synchronized (StandInScoreboard.this) { objectives.remove(name); }
            registered = false;
        }
    }

    private static final class ScoreImpl implements Score {
        private final Obj objective;
        private final String entry;
        private int score;
        private boolean set;
        private Component customName;

        ScoreImpl(Obj objective, String entry) { this.objective = objective; this.entry = entry; }

        /**
         * Score reads and writes never check the objective here, while in CraftBukkit they throw
         * IllegalStateException once the objective is unregistered.
         */
        @Override public int getScore() { return score; }
        @Override public void setScore(int score) { this.score = score; this.set = true; }
        @Override public Component customName() { return customName; }
        @Override public void customName(Component name) { this.customName = name; }
        @Override public Objective getObjective() { return objective; }
    }

    private final class TeamImpl implements Team {
        private final String name;
        private Component prefix = Component.empty(), suffix = Component.empty();
        private NamedTextColor color;
        private final Set<String> entries = new LinkedHashSet<>();

        TeamImpl(String name) { this.name = name; }

        @Override public String getName() { return name; }
        /**
         * Team getters and setters skip the registration check that CraftBukkit makes, so they
         * keep working on an unregistered team instead of throwing IllegalStateException.
         */
        @Override public Component prefix() { return prefix; }
        @Override public void prefix(Component prefix) { this.prefix = prefix == null ? Component.empty() : prefix; }
        @Override public Component suffix() { return suffix; }
        @Override public void suffix(Component suffix) { this.suffix = suffix == null ? Component.empty() : suffix; }
        @Override public NamedTextColor color() { return color; }
        @Override public void color(NamedTextColor color) { this.color = color; }

        @Override
        public void addEntry(String entry) {
            synchronized (StandInScoreboard.this) {
                for (TeamImpl other : teams.values()) other.entries.remove(entry);
                entries.add(entry);
            }
        }

        @Override public boolean removeEntry(String entry) { synchronized (StandInScoreboard.this) { return entries.remove(entry); } }
        @Override public boolean hasEntry(String entry) { synchronized (StandInScoreboard.this) { return entries.contains(entry); } }
        @Override public Set<String> getEntries() { synchronized (StandInScoreboard.this) { return Set.copyOf(entries); } }

        @Override
        public void unregister() {
            synchronized (StandInScoreboard.this) {
                if (teams.remove(name) == null) throw new IllegalStateException("Unregistered scoreboard component");
            }
        }
    }
}
