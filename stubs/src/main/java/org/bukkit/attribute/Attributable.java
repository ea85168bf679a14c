/* Stand-in for Bukkit's Attributable: something with attribute instances. */
package org.bukkit.attribute;

public interface Attributable {
    /** The instance, or null when the entity does not have that attribute. */
    AttributeInstance getAttribute(Attribute attribute);
}
