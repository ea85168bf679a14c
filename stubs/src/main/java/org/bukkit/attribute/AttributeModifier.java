/* Stand-in for Bukkit's AttributeModifier: a keyed change to an attribute, in a slot group. */
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

public class AttributeModifier {
    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slot;

    /**
     * Stores null arguments as given; Bukkit's constructor rejects a null operation with
     * IllegalArgumentException.
     */
    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) {
        this.key = key; this.amount = amount; this.operation = operation; this.slot = slot;
    }

    public NamespacedKey getKey() { return key; }
    public double getAmount() { return amount; }
    public Operation getOperation() { return operation; }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier m && m.key.equals(key) && m.amount == amount && m.operation == operation && m.slot == slot;
    }

    @Override
    public int hashCode() { return key.hashCode(); }

    /** How the amount applies. */
    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }
}
