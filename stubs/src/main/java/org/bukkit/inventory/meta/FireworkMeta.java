/* Stand-in for Bukkit's FireworkMeta: the effects and power of a firework rocket. */
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);
    void clearEffects();
    int getPower();
    void setPower(int power);
}
