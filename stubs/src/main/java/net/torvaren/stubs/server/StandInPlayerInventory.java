/* Part of the stand-in Paper server: a player's inventory, 0-8 hotbar, 9-35 storage, 36-39 boots..helmet, 40 off hand. */
package net.torvaren.stubs.server;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private static final int BOOTS = 36, LEGS = 37, CHEST = 38, HEAD = 39, OFF_HAND = 40;
    private final StandInPlayer owner;
    private int held;

    StandInPlayerInventory(StandInPlayer owner) {
        super(41, InventoryType.PLAYER, Component.text("Inventory"), owner);
        this.owner = owner;
    }

    @Override protected int storageSize() { return 36; }

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] copy = new ItemStack[36];
        for (int i = 0; i < 36; i++) copy[i] = getItem(i);
        return copy;
    }

    private ItemStack orEmpty(int slot) {
        ItemStack item = getItem(slot);
        return item == null ? ItemStack.empty() : item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        // The armour change event is fired at once from setItem, and only while the owner is
        // online, while in Paper it comes from the player's tick after the equipment change is
        // detected.
        if (index >= BOOTS && index <= HEAD) {
            ItemStack old = getItem(index);
            super.setItem(index, item);
            ItemStack now = getItem(index);
            if (!java.util.Objects.equals(old, now) && owner.isOnline()) {
                EquipmentSlot slot = switch (index) { case BOOTS -> EquipmentSlot.FEET; case LEGS -> EquipmentSlot.LEGS; case CHEST -> EquipmentSlot.CHEST; default -> EquipmentSlot.HEAD; };
                owner.server.getPluginManager().callEvent(new com.destroystokyo.paper.event.player.PlayerArmorChangeEvent(owner, slot,
                        old == null ? ItemStack.empty() : old, now == null ? ItemStack.empty() : now));
            }
            return;
        }
        super.setItem(index, item);
    }

    @Override public ItemStack getHelmet() { return getItem(HEAD); }
    @Override public void setHelmet(ItemStack item) { setItem(HEAD, item); }
    @Override public ItemStack getChestplate() { return getItem(CHEST); }
    @Override public ItemStack getLeggings() { return getItem(LEGS); }
    @Override public ItemStack getBoots() { return getItem(BOOTS); }
    @Override public ItemStack getItemInMainHand() { return orEmpty(held); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    @Override public ItemStack getItemInOffHand() { return orEmpty(OFF_HAND); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
    @Override public int getHeldItemSlot() { return held; }


    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> OFF_HAND;
            case FEET -> BOOTS;
            case LEGS -> LEGS;
            case CHEST -> CHEST;
            case HEAD -> HEAD;
            case BODY -> throw new IllegalArgumentException("players have no body slot");
        };
    }

    @Override public ItemStack getItem(EquipmentSlot slot) { return orEmpty(index(slot)); }
    @Override public void setItem(EquipmentSlot slot, ItemStack item) { setItem(index(slot), item); }
    @Override public HumanEntity getHolder() { return owner; }
}
