/* Stand-in for Paper's EquippableComponent: the slot and model an item is worn in. */
package org.bukkit.inventory.meta.components;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;

public interface EquippableComponent {
    EquipmentSlot getSlot();
    void setSlot(EquipmentSlot slot);
    void setModel(NamespacedKey model);
}
