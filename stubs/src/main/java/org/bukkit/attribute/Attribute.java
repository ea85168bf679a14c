/* Stand-in for Bukkit's Attribute: entity attributes (a subset), with their default base values. */
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface Attribute extends Keyed {
    Attribute MAX_HEALTH = new Default("max_health", 20.0);
    Attribute ARMOR = new Default("armor", 0.0);
    Attribute MOVEMENT_SPEED = new Default("movement_speed", 0.1);

    /** The base value a new entity has. */
    double getDefaultValue();

    /** One of the constants above. */
    record Default(String name, double getDefaultValue) implements Attribute {
        @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name); }
    }
}
