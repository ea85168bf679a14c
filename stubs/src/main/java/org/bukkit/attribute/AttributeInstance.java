/* Stand-in for Bukkit's AttributeInstance: an entity's attribute with base value and modifiers. */
package org.bukkit.attribute;

import java.util.Collection;

public interface AttributeInstance {
    Attribute getAttribute();
    /** Base value with every modifier applied. */
    double getValue();
}
