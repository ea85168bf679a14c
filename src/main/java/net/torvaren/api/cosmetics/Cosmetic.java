/*
 * Describes one catalog cosmetic as an immutable record whose compact constructor normalizes every
 * optional field and enforces the slot-to-look pairing. Ids and permissions are lower-cased and
 * checked against patterns, and a missing name or rarity is filled in. The factories and each with
 * method build through that same constructor, so every instance, copies included, passes the same
 * checks. The accessors wrap nullable parts in Optional and derive the shop state from price and
 * permission.
 */
package net.torvaren.api.cosmetics;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import net.torvaren.api.admin.NoticeText;

/**
 * One thing a player can wear or unlock, whatever fills its {@link #look}.
 *
 * @param id stable key, lower case letters, numbers and dashes
 * @param slot where it renders, {@link CosmeticSlot#HAT} needs a {@link CosmeticHat} look
 * @param name display text, humanized from the id when none is given
 * @param description optional description
 * @param rarity rarity key, {@code common} when none is given
 * @param icon optional icon material, or {@code ""}
 * @param price optional shop price
 * @param permission permission tied to it, or {@code ""}
 * @param hidden kept out of the shop
 * @param order position in the shop
 * @param look {@link CosmeticParticles} for effect slots, {@link CosmeticHat} for the hat slot
 */
public record Cosmetic(String id, CosmeticSlot slot, NoticeText name, NoticeText description,
                       String rarity, String icon, CosmeticPrice price,
                       String permission, boolean hidden, int order, CosmeticLook look) {

    /** What makes a valid cosmetic id. */
    public static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9-]{0,47}");

    /**
     * Allows dots, underscores and '*' as well as letters, digits and dashes, up to 128
     * characters.
     */
    private static final Pattern PERMISSION = Pattern.compile("[a-z0-9_.*-]{1,128}");

    public Cosmetic {
        // The id is normalized first so the error messages below quote the cleaned key.
        id = key(id);
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(look, "look");
        // The slot and the look must agree: a HAT slot with CosmeticParticles, or an effect slot
        // with a CosmeticHat, throws. The message depends on which side was the hat.
        if (slot.hat() != (look instanceof CosmeticHat)) {
            throw new IllegalArgumentException("cosmetic " + id + ": "
                    + (slot.hat() ? "a hat needs an item or a head texture"
                    : "the slot " + slot.id() + " needs particles"));
        }
        // With no name, one is derived from the id, so the id "moon-circle" becomes the text "Moon
        // circle".
        name = name == null ? NoticeText.of(humanize(id)) : name;
        // Blank rarity becomes "common"; any other value is only stripped and lower-cased, not
        // checked against CosmeticRarity.ID.
        rarity = rarity == null || rarity.isBlank() ? CosmeticRarity.COMMON
                : rarity.strip().toLowerCase(Locale.ROOT);
        // Icon and permission become "" when null, so later checks use isEmpty instead of null
        // tests.
        icon = icon == null ? "" : icon.strip().toLowerCase(Locale.ROOT);
        permission = permission == null ? "" : permission.strip().toLowerCase(Locale.ROOT);
        // An empty permission means none and is accepted; only a non-empty one must match the
        // pattern.
        if (!permission.isEmpty() && !PERMISSION.matcher(permission).matches()) {
            throw new IllegalArgumentException(
                    "cosmetic " + id + ": '" + permission + "' is no permission");
        }
    }

    /** An effect cosmetic without the optional parts. */
    public static Cosmetic particles(String id, CosmeticSlot slot, String name,
                                     CosmeticParticles look) {
        // A null name stays null so the constructor humanizes the id; a null price makes it not
        // purchasable.
        return new Cosmetic(id, slot, name == null ? null : NoticeText.of(name),
                null, null, null, null, null, false, 0, look);
    }

    /** A hat cosmetic without the optional parts. */
    public static Cosmetic hat(String id, String name, CosmeticHat look) {
        return new Cosmetic(id, CosmeticSlot.HAT,
                name == null ? null : NoticeText.of(name),
                null, null, null, null, null, false, 0, look);
    }

    /** Whether {@code id} is a valid cosmetic id. */
    public static boolean validId(String id) {
        // Unlike the constructor, this does not strip or lower-case, so " Moon" is reported
        // invalid even though new Cosmetic would accept it as "moon".
        return id != null && ID.matcher(id).matches();
    }

    /** The id as a name, {@code moon-circle} to {@code Moon circle}. */
    public static String humanize(String id) {
        // Underscores are replaced too, since rarity ids, which allow them, are humanized here as
        // well. If nothing is left after stripping, the id is returned unchanged.
        String text = id.replace('-', ' ').replace('_', ' ').strip();
        return text.isEmpty() ? id : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /** The shop price, {@linkplain Optional#empty() empty} when there is none. */
    public Optional<CosmeticPrice> priceTag() {
        return Optional.ofNullable(price);
    }

    /** The description, {@linkplain Optional#empty() empty} when there is none. */
    public Optional<NoticeText> about() {
        return Optional.ofNullable(description);
    }

    /** True when it has a price. */
    public boolean purchasable() {
        return price != null;
    }

    /** True when it has no price but a permission. */
    public boolean permissionOnly() {
        // With no price and no permission, this and purchasable are both false.
        return price == null && !permission.isEmpty();
    }

    /** The effect, {@linkplain Optional#empty() empty} for a hat. */
    public Optional<CosmeticParticles> particles() {
        return look instanceof CosmeticParticles particles ? Optional.of(particles) : Optional.empty();
    }

    /** The worn item, {@linkplain Optional#empty() empty} for every effect look. */
    public Optional<CosmeticHat> hat() {
        return look instanceof CosmeticHat hat ? Optional.of(hat) : Optional.empty();
    }

    /**
     * Every with method builds through the compact constructor, so the copy is checked again;
     * withName(null) brings back the humanized id.
     */
    public Cosmetic withName(NoticeText value) {
        return new Cosmetic(id, slot, value, description, rarity, icon, price, permission, hidden, order, look);
    }

    public Cosmetic withDescription(String value) {
        // A null or blank text clears the description instead of storing empty text.
        return withDescription(value == null || value.isBlank() ? null : NoticeText.of(value));
    }

    public Cosmetic withDescription(NoticeText value) {
        return new Cosmetic(id, slot, name, value, rarity, icon, price, permission, hidden, order, look);
    }

    public Cosmetic withRarity(String value) {
        return new Cosmetic(id, slot, name, description, value, icon, price, permission, hidden, order, look);
    }

    public Cosmetic withIcon(String value) {
        return new Cosmetic(id, slot, name, description, rarity, value, price, permission, hidden, order, look);
    }

    /** A copy with a price; the amount must be above 0. */
    public Cosmetic withPrice(String currency, long amount) {
        // CosmeticPrice throws for a bad currency or an amount of 0 or less, so no copy is made.
        return withPrice(CosmeticPrice.of(currency, amount));
    }

    public Cosmetic withPrice(CosmeticPrice value) {
        return new Cosmetic(id, slot, name, description, rarity, icon, value, permission, hidden, order, look);
    }

    public Cosmetic withPermission(String value) {
        return new Cosmetic(id, slot, name, description, rarity, icon, price, value, hidden, order, look);
    }

    public Cosmetic withHidden(boolean value) {
        return new Cosmetic(id, slot, name, description, rarity, icon, price, permission, value, order, look);
    }

    public Cosmetic withOrder(int value) {
        return new Cosmetic(id, slot, name, description, rarity, icon, price, permission, hidden, value, look);
    }

    /**
     * Null becomes "", which fails the pattern, so a null id throws here; the message quotes the
     * raw input.
     */
    private static String key(String id) {
        String key = id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
        if (!ID.matcher(key).matches()) {
            throw new IllegalArgumentException("'" + id + "' is no cosmetic id, use " + ID.pattern());
        }
        return key;
    }
}
