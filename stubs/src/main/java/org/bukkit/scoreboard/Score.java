/* Stand-in for Paper's Score: an entry's value in an objective, with an optional custom name shown instead of the entry. */
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Score {
    int getScore();
    void setScore(int score);
    Component customName();
    void customName(Component name);
    Objective getObjective();
}
