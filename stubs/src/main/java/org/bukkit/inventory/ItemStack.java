/* Stand-in for Paper's ItemStack: a material, an amount and item meta (kept as a StandInItemMeta copy). */
package org.bukkit.inventory;

import java.util.function.Consumer;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import net.torvaren.stubs.server.StandInItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    /** An empty stack (air, amount 0). */
    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * Reads only the material's limit, unlike Paper, where a maximum stack size set on the item's
     * meta takes precedence over the material's.
     */
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public boolean hasItemMeta() { return meta != null && !meta.isPlain(); }

    /** A copy of the meta (a fresh one of the right kind when none is set); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? StandInItemMeta.forMaterial(type) : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) return false;
        this.meta = itemMeta == null ? null : ((StandInItemMeta) itemMeta).clone();
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> consumer) { return editMeta(ItemMeta.class, consumer); }

    public <M extends ItemMeta> boolean editMeta(Class<M> type, Consumer<? super M> consumer) {
        ItemMeta current = getItemMeta();
        if (!type.isInstance(current)) return false;
        consumer.accept(type.cast(current));
        return setItemMeta(current);
    }

    /** Same material and meta, any amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && java.util.Objects.equals(getItemMeta(), other.getItemMeta());
    }

    public byte[] serializeAsBytes() { return StandInItemMeta.serialize(this); }

    public static ItemStack deserializeBytes(byte[] bytes) { return StandInItemMeta.deserialize(bytes); }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }

    @Override
    public int hashCode() { return java.util.Objects.hash(type, amount, getItemMeta()); }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }
}
