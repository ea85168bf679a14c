/*
 * A record describing how one cosmetic slot appears in the shop menu. Its compact constructor
 * normalizes the inputs, so every instance has a name, an icon, a pane and a clean group list, and
 * the catalog uses fallback for any slot the operator did not configure.
 */
package net.torvaren.shared.cosmetics;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.torvaren.api.admin.NoticeText;
import net.torvaren.api.cosmetics.Cosmetic;
import net.torvaren.api.cosmetics.CosmeticSlot;

/**
 * How the shop presents one slot: where its category sits in the menu, what that category looks
 * like, and the groups it applies to.
 *
 * <p>
 * A slot without a configured category gets {@link #fallback}.
 *
 * @param slot    the slot this category represents
 * @param enabled whether the shop shows it at all
 * @param name    the category name, null falls back to the humanized slot identifier
 * @param icon    the icon of the category in the menu
 * @param pane    the item filling the background of the category pages
 * @param order   the position of the category in the menu, lowest first
 * @param groups  the groups the category applies to, {@code *} matches every group
 */
public record CosmeticCategory(
        CosmeticSlot slot,
        boolean enabled,
        NoticeText name,
        String icon,
        String pane,
        int order,
        List<String> groups
) {

    /**
     * The group that matches every group.
     */
    public static final String EVERYWHERE = "*";

    /**
     * The icon of a category when the operator configured none.
     */
    public static final String DEFAULT_ICON = "chest";

    /**
     * The background of a category page when the operator configured none.
     */
    public static final String DEFAULT_PANE = "light_blue_stained_glass_pane";

    /**
     * The compact constructor reassigns the parameters before the fields are set, so the accessors
     * always return the normalized values.
     */
    public CosmeticCategory {
        Objects.requireNonNull(slot, "slot");
        name = name == null ? NoticeText.of(Cosmetic.humanize(slot.id())) : name;
        // A null or blank icon becomes the default. Any other icon is stripped and lowercased with
        // the root locale, so " Chest " becomes "chest" whatever the server locale is.
        icon = icon == null || icon.isBlank() ? DEFAULT_ICON : icon.strip().toLowerCase(Locale.ROOT);
        pane = pane == null || pane.isBlank() ? DEFAULT_PANE : pane.strip().toLowerCase(Locale.ROOT);
        // Null becomes an empty list. Null and blank entries are dropped, and the rest are
        // stripped and lowercased before duplicates are removed, so ["Admin", " admin", ""]
        // becomes ["admin"]. toList returns an unmodifiable list.
        groups = groups == null ? List.of() : groups.stream()
                .filter(group -> group != null && !group.isBlank())
                .map(group -> group.strip().toLowerCase(Locale.ROOT))
                .distinct()
                .toList();
    }

    /**
     * The category of a slot nobody configured.
     *
     * @param slot the slot
     * @return its default category
     */
    public static CosmeticCategory fallback(CosmeticSlot slot) {
        // Passes a null name, so the constructor derives the name from the slot identifier with
        // Cosmetic.humanize.
        return new CosmeticCategory(slot, true, null, DEFAULT_ICON, DEFAULT_PANE, 100, List.of(EVERYWHERE));
    }
}
