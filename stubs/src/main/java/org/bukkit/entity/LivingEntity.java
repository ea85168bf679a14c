/* Stand-in for Bukkit's LivingEntity: an entity with health, potion effects and attributes. */
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity, Attributable, org.bukkit.projectiles.ProjectileSource {
    double getHealth();
    void setHealth(double health);
    Location getEyeLocation();
    Player getKiller();
    Collection<PotionEffect> getActivePotionEffects();
    boolean hasPotionEffect(PotionEffectType type);
    void removePotionEffect(PotionEffectType type);
    boolean isInvisible();
    void setCollidable(boolean collidable);
    void setCanPickupItems(boolean pickup);
    void setRemoveWhenFarAway(boolean remove);
}
