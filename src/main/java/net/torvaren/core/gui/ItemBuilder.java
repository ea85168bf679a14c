/*
 * Builds menu items step by step: name, lore, stack size, enchantment glint and, for player
 * heads, the owner's skin or a skin texture hash. Names and lore lines are shown upright unless
 * the text itself asks for italics, since the client draws item texts in italics by default. Each
 * step edits the item at once and returns the builder; build hands out the item.
 */
package net.torvaren.core.gui;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.torvaren.shared.skin.SkinTextures;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/** A fluent builder for the items menus show. */
public final class ItemBuilder {

    private final ItemStack item;

    private ItemBuilder(ItemStack item) {
        this.item = item;
    }

    public static ItemBuilder of(Material material) {
        return new ItemBuilder(new ItemStack(material));
    }

    public ItemBuilder name(Component name) {
        item.editMeta(meta -> meta.displayName(upright(name)));
        return this;
    }

    public ItemBuilder lore(Component... lines) {
        return lore(List.of(lines));
    }

    public ItemBuilder lore(List<Component> lines) {
        item.editMeta(meta -> meta.lore(lines.stream().map(ItemBuilder::upright).toList()));
        return this;
    }

    public ItemBuilder amount(int amount) {
        item.setAmount(amount);
        return this;
    }

    /** Forces the enchantment glint on; false leaves the item's own default. */
    public ItemBuilder glow(boolean glow) {
        item.editMeta(meta -> meta.setEnchantmentGlintOverride(glow ? Boolean.TRUE : null));
        return this;
    }

    /** Shows the player's skin on a player head; other items are left alone. */
    public ItemBuilder skullOwner(OfflinePlayer owner) {
        item.editMeta(SkullMeta.class, meta -> meta.setOwningPlayer(owner));
        return this;
    }

    /**
     * Shows the skin with this texture hash on a player head; other items are left alone. The
     * profile id is derived from the hash, so heads of one texture stack.
     */
    public ItemBuilder headTexture(String hash) {
        PlayerProfile profile = Bukkit.getServer().createProfileExact(
                UUID.nameUUIDFromBytes(hash.getBytes(StandardCharsets.UTF_8)), null);
        profile.setProperty(new ProfileProperty("textures",
                SkinTextures.encode(SkinTextures.uri(hash).toString(), false)));
        item.editMeta(SkullMeta.class, meta -> meta.setPlayerProfile(profile));
        return this;
    }

    public ItemStack build() {
        return item;
    }

    private static Component upright(Component text) {
        return text.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
