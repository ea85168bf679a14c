/* Stand-in for Paper's Team: entries shown with a prefix, suffix and name colour. */
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public interface Team {
    String getName();
    Component prefix();
    void prefix(Component prefix);
    Component suffix();
    void suffix(Component suffix);
    NamedTextColor color();
    void color(NamedTextColor color);
    void addEntry(String entry);
    boolean removeEntry(String entry);
    boolean hasEntry(String entry);
    Set<String> getEntries();
    void unregister();
}
