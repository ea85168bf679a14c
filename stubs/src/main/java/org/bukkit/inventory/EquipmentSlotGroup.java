/* Stand-in for Bukkit's EquipmentSlotGroup: the slots an attribute modifier applies in. */
package org.bukkit.inventory;

import java.util.Set;

public final class EquipmentSlotGroup {
    /**
     * Only three of Bukkit's groups exist here, with no getByName lookup.
     */
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any", Set.of(EquipmentSlot.values()));
    public static final EquipmentSlotGroup HEAD = new EquipmentSlotGroup("head", Set.of(EquipmentSlot.HEAD));
    public static final EquipmentSlotGroup ARMOR = new EquipmentSlotGroup("armor",
            Set.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET));
    private final String key;
    private final Set<EquipmentSlot> slots;

    private EquipmentSlotGroup(String key, Set<EquipmentSlot> slots) { this.key = key; this.slots = slots; }

    public boolean test(EquipmentSlot slot) { return slots.contains(slot); }

    @Override
    public String toString() { return key; }
}
