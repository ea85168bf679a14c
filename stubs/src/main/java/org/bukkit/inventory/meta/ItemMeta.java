/* Stand-in for Paper's ItemMeta: name, lore, flags, attribute modifiers, components and persistent data of an item. */
package org.bukkit.inventory.meta;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * Declares only part of Paper's ItemMeta, with no enchantment getters, for example.
 */
public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();
    Component displayName();
    void displayName(Component name);
    List<Component> lore();
    void lore(List<? extends Component> lore);
    void addItemFlags(ItemFlag... flags);
    void setUnbreakable(boolean unbreakable);
    boolean removeEnchantments();
    void setEnchantmentGlintOverride(Boolean override);
    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);
    /** Replaces all attribute modifiers; null clears them. */
    void setAttributeModifiers(Map<Attribute, ? extends Collection<AttributeModifier>> modifiers);
    EquippableComponent getEquippable();
    void setEquippable(EquippableComponent equippable);
    void setItemModel(NamespacedKey model);
    ItemMeta clone();
}
