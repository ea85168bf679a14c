/* Stand-in for Bukkit's Objective: a named score list, maybe shown in a display slot. */
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

public interface Objective {
    String getName();
    Component displayName();
    void displayName(Component name);
    void setDisplaySlot(DisplaySlot slot);
    NumberFormat numberFormat();
    void numberFormat(NumberFormat format);
    Score getScore(String entry);
    void unregister();
}
