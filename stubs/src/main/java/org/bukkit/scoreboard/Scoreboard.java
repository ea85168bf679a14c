/* Stand-in for Bukkit's Scoreboard: objectives, scores by entry and teams. */
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;

public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, Component displayName);
    Objective getObjective(String name);
    Objective getObjective(DisplaySlot slot);
    void resetScores(String entry);
    Team registerNewTeam(String name);
    Team getTeam(String name);
    Team getEntryTeam(String entry);
}
