/* Stand-in for Bukkit's LightningStrike: a lightning bolt; an effect-only bolt does no harm. */
package org.bukkit.entity;

public interface LightningStrike extends Entity {
    boolean isEffect();
}
