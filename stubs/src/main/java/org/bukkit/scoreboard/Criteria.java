/* Stand-in for Bukkit's Criteria: what drives an objective's scores (here only dummy: set by plugins). */
package org.bukkit.scoreboard;

public interface Criteria {
    Criteria DUMMY = () -> "dummy";

    String getName();
}
