/*
 * Part of the stand-in Paper server: ItemMeta and its kinds (skull, firework, damageable), plus the
 * byte form of an item stack (serializeAsBytes/deserializeBytes).
 */
package net.torvaren.stubs.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Bukkit;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandInItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private boolean enchanted;
    private Boolean glint;
    private Map<Attribute, List<AttributeModifier>> modifiers = new LinkedHashMap<>();
    private Equippable equippable;
    private NamespacedKey itemModel;
    private StandInDataContainer data = new StandInDataContainer();

    /** A fresh meta of the kind the material takes. */
    public static StandInItemMeta forMaterial(Material type) {
        String name = type.name();
        if (type == Material.PLAYER_HEAD) return new Skull();
        if (type == Material.FIREWORK_ROCKET) return new Firework();
        // Only these materials, matched by name suffix or listed one by one, get a Damageable meta
        // here. In Paper every item meta implements Damageable, so items such as pickaxes, axes or
        // shovels fall through to the plain meta in this stub.
        if (name.endsWith("_SWORD") || name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS")
                || name.endsWith("_BOOTS") || type == Material.BOW || type == Material.CROSSBOW || type == Material.TRIDENT
                || type == Material.ELYTRA || type == Material.SHIELD || type == Material.BRUSH || type == Material.FISHING_ROD
                || type == Material.SHEARS || type == Material.FLINT_AND_STEEL) {
            return new Damage();
        }
        return new StandInItemMeta();
    }

    /** Whether nothing was set (an item without meta). */
    public boolean isPlain() {
        StandInItemMeta fresh = this instanceof Skull ? new Skull() : this instanceof Firework ? new Firework()
                : this instanceof Damage ? new Damage() : new StandInItemMeta();
        return equals(fresh);
    }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { this.displayName = name; }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    @Override public void setEnchantmentGlintOverride(Boolean override) { this.glint = override; }

    @Override
    public boolean removeEnchantments() {
        // Enchantments are kept only as one boolean here, not as a map of enchantments to levels
        // as in Bukkit. The result is whether that boolean was set.
        boolean had = enchanted;
        enchanted = false;
        return had;
    }

    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        List<AttributeModifier> list = modifiers.computeIfAbsent(attribute, a -> new ArrayList<>());
        if (list.stream().anyMatch(m -> m.getKey().equals(modifier.getKey()))) {
            throw new IllegalArgumentException("Cannot register AttributeModifier. Modifier is already applied! " + modifier.getKey());
        }
        return list.add(modifier);
    }

    @Override
    public void setAttributeModifiers(Map<Attribute, ? extends Collection<AttributeModifier>> replacement) {
        modifiers = new LinkedHashMap<>();
        if (replacement != null) replacement.forEach((a, list) -> modifiers.put(a, new ArrayList<>(list)));
    }

    @Override public EquippableComponent getEquippable() { return equippable == null ? new Equippable() : equippable.copy(); }
    @Override public void setEquippable(EquippableComponent component) { this.equippable = component == null ? null : ((Equippable) component).copy(); }
    @Override public void setItemModel(NamespacedKey model) { this.itemModel = model; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            copy.modifiers = new LinkedHashMap<>();
            modifiers.forEach((a, list) -> copy.modifiers.put(a, new ArrayList<>(list)));
            copy.equippable = equippable == null ? null : equippable.copy();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.flags.equals(flags) && m.unbreakable == unbreakable && m.enchanted == enchanted
                && Objects.equals(m.glint, glint) && m.modifiers.equals(modifiers) && Objects.equals(m.equippable, equippable)
                && Objects.equals(m.itemModel, itemModel) && m.data.equals(data) && extraEquals(m);
    }

    boolean extraEquals(StandInItemMeta other) { return true; }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, flags); }

    @Override
    public String toString() {
        return "meta{name=" + (displayName == null ? null : Text.plain(displayName)) + ", lore=" + (lore == null ? 0 : lore.size()) + "}";
    }

    /** The equippable component. */
    static final class Equippable implements EquippableComponent {
        private EquipmentSlot slot = EquipmentSlot.HEAD;
        private NamespacedKey model;

        @Override public EquipmentSlot getSlot() { return slot; }
        @Override public void setSlot(EquipmentSlot slot) { this.slot = slot; }
        @Override public void setModel(NamespacedKey model) { this.model = model; }

        Equippable copy() {
            Equippable copy = new Equippable();
            copy.slot = slot;
            copy.model = model;
            return copy;
        }

        @Override public boolean equals(Object o) { return o instanceof Equippable e && e.slot == slot && Objects.equals(e.model, model); }
        @Override public int hashCode() { return Objects.hash(slot, model); }
    }

    /** Player head meta. */
    public static final class Skull extends StandInItemMeta implements SkullMeta {
        private PlayerProfile profile;

        @Override public PlayerProfile getPlayerProfile() { return profile; }
        @Override public void setPlayerProfile(PlayerProfile profile) { this.profile = profile; }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.profile = owner == null ? null : new StandInProfile(owner.getUniqueId(), owner.getName());
            return true;
        }


        @Override
        boolean extraEquals(StandInItemMeta other) {
            PlayerProfile theirs = ((Skull) other).profile;
            return profile == null ? theirs == null : theirs != null && Objects.equals(profile.getId(), theirs.getId())
                    && Objects.equals(profile.getProperties(), theirs.getProperties());
        }
    }

    /** Firework rocket meta. */
    public static final class Firework extends StandInItemMeta implements FireworkMeta {
        private List<FireworkEffect> effects = new ArrayList<>();
        private int power;

        /**
         * A null effect is stored as given, whereas Bukkit's firework meta rejects a null effect
         * with an IllegalArgumentException.
         */
        @Override public void addEffect(FireworkEffect effect) { effects.add(effect); }
        @Override public void clearEffects() { effects.clear(); }
        @Override public int getPower() { return power; }

        @Override
        public void setPower(int power) {
            if (power < 0 || power > 255) throw new IllegalArgumentException("Power cannot be less than zero or greater than 255");
            this.power = power;
        }

        @Override
        public Firework clone() {
            Firework copy = (Firework) super.clone();
            copy.effects = new ArrayList<>(effects);
            return copy;
        }

        @Override
        boolean extraEquals(StandInItemMeta other) { return ((Firework) other).power == power && ((Firework) other).effects.equals(effects); }
    }

    /** Meta of items that wear down. */
    public static final class Damage extends StandInItemMeta implements Damageable {
        private int damage;


        @Override
        boolean extraEquals(StandInItemMeta other) { return ((Damage) other).damage == damage; }
    }

    // ---- byte form: material, amount, name and lore (MiniMessage), flags, unbreakable, head profile, persistent data

    public static byte[] serialize(ItemStack stack) {
        // Only the fields named in the heading are written. Glint, the enchantment flag, attribute
        // modifiers, equippable, item model, firework effects and power, and damage are all
        // dropped. Paper's serializeAsBytes keeps the item's whole data.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(stack.getType().name());
            out.writeInt(stack.getAmount());
            StandInItemMeta meta = stack.hasItemMeta() ? (StandInItemMeta) stack.getItemMeta() : null;
            out.writeBoolean(meta != null);
            if (meta != null) {
                MiniMessage mm = MiniMessage.miniMessage();
                out.writeUTF(meta.displayName == null ? "\0" : mm.serialize(meta.displayName));
                out.writeInt(meta.lore == null ? -1 : meta.lore.size());
                if (meta.lore != null) for (Component line : meta.lore) out.writeUTF(mm.serialize(line));
                out.writeInt(meta.flags.size());
                for (ItemFlag flag : meta.flags) out.writeUTF(flag.name());
                out.writeBoolean(meta.unbreakable);
                PlayerProfile profile = meta instanceof Skull skull ? skull.profile : null;
                out.writeBoolean(profile != null);
                if (profile != null) {
                    out.writeUTF(profile.getId() == null ? "" : profile.getId().toString());
                    out.writeUTF(profile.getName() == null ? "" : profile.getName());
                    out.writeInt(profile.getProperties().size());
                    for (ProfileProperty p : profile.getProperties()) {
                        out.writeUTF(p.getName());
                        out.writeUTF(p.getValue());
                        out.writeUTF(p.getSignature() == null ? "" : p.getSignature());
                    }
                }
                out.writeInt(meta.data.values.size());
                for (var entry : meta.data.values.entrySet()) {
                    out.writeUTF(entry.getKey().asString());
                    Object v = entry.getValue();
                    if (v instanceof String s) { out.writeByte('S'); out.writeUTF(s); }
                    else if (v instanceof Long l) { out.writeByte('L'); out.writeLong(l); }
                    else if (v instanceof Integer i) { out.writeByte('I'); out.writeInt(i); }
                    else if (v instanceof Double d) { out.writeByte('D'); out.writeDouble(d); }
                    else if (v instanceof Byte b) { out.writeByte('B'); out.writeByte(b); }
                    else { byte[] a = (byte[]) v; out.writeByte('A'); out.writeInt(a.length); out.write(a); }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserialize(byte[] bytes) {
        // Only the layout that serialize writes can be read here, not Paper's own byte form of an
        // item stack.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack stack = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (!in.readBoolean()) return stack;
            StandInItemMeta meta = (StandInItemMeta) stack.getItemMeta();
            MiniMessage mm = MiniMessage.miniMessage();
            String name = in.readUTF();
            meta.displayName = name.equals("\0") ? null : mm.deserialize(name);
            int loreSize = in.readInt();
            if (loreSize >= 0) {
                meta.lore = new ArrayList<>();
                for (int i = 0; i < loreSize; i++) meta.lore.add(mm.deserialize(in.readUTF()));
            }
            int flagCount = in.readInt();
            for (int i = 0; i < flagCount; i++) meta.flags.add(ItemFlag.valueOf(in.readUTF()));
            meta.unbreakable = in.readBoolean();
            if (in.readBoolean()) {
                String id = in.readUTF(), owner = in.readUTF();
                StandInProfile profile = new StandInProfile(id.isEmpty() ? null : UUID.fromString(id), owner.isEmpty() ? null : owner);
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String pn = in.readUTF(), pv = in.readUTF(), ps = in.readUTF();
                    profile.setProperty(new ProfileProperty(pn, pv, ps.isEmpty() ? null : ps));
                }
                if (meta instanceof Skull skull) skull.profile = profile;
            }
            int entries = in.readInt();
            for (int i = 0; i < entries; i++) {
                String[] key = in.readUTF().split(":", 2);
                NamespacedKey nk = new NamespacedKey(key[0], key[1]);
                switch (in.readByte()) {
                    case 'S' -> meta.data.set(nk, PersistentDataType.STRING, in.readUTF());
                    case 'L' -> meta.data.set(nk, PersistentDataType.LONG, in.readLong());
                    case 'I' -> meta.data.set(nk, PersistentDataType.INTEGER, in.readInt());
                    case 'D' -> meta.data.set(nk, PersistentDataType.DOUBLE, in.readDouble());
                    case 'B' -> meta.data.set(nk, PersistentDataType.BYTE, in.readByte());
                    default -> { byte[] a = new byte[in.readInt()]; in.readFully(a); meta.data.set(nk, PersistentDataType.BYTE_ARRAY, a); }
                }
            }
            stack.setItemMeta(meta);
            return stack;
        } catch (IOException e) {
            throw new IllegalArgumentException("not an item stack", e);
        }
    }
}
