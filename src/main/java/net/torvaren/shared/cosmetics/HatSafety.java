/*
 * Turns a catalog material name into a Verdict with check, and apply then carries that verdict out
 * on an Editor the caller supplies, so the decision and the editing of the item stay apart. check
 * normalizes the name and tests it against fixed tables in a fixed order: refused, replaced,
 * golden armor, noticed, and otherwise kept. The first table that matches decides the verdict. The
 * expected order of calls is check first, then apply with its Verdict. apply throws for a refusal
 * and otherwise always neutralizes attributes and strips enchantments before any disguise.
 */
package net.torvaren.shared.cosmetics;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The policy for putting a cosmetic hat on a player's head, independent of the platform that
 * calls it.
 *
 * <p>This type only decides, and the editor it is handed is the one that edits the item.
 */
public final class HatSafety {

    /**
     * What must happen to the editor before it reaches the helmet slot.
     */
    public enum Treatment {
        /**
         * The material is worn as picked.
         */
        KEEP,
        /**
         * The material is not worn, another one is worn instead.
         */
        REPLACE,
        /**
         * The material is rebuilt on the disguise base with its own model and asset.
         */
        DISGUISE,
        /**
         * The material is worn as picked, the wearer must be told that mobs notice it.
         */
        WARN,
        /**
         * The material is not worn, the caller must take another.
         */
        REFUSE
    }

    /**
     * The decision taken on the material the caller is putting on.
     *
     * @param treatment   What must be done before the stack reaches the helmet slot.
     * @param material    The material the stack is built from, the disguise base for a {@code DISGUISE}.
     * @param model       For a {@code DISGUISE} the model the stack is built with, the requested material,
     *                    for anything else it is empty.
     * @param asset       For a {@code DISGUISE} the asset the stack is built with, for anything else it is
     *                    empty.
     * @param reason      What the caller is told where the material is refused, replaced or warned about,
     *                    for {@code KEEP} and a {@code DISGUISE} it is empty.
     */
    public record Verdict(Treatment treatment, String material, String model, String asset, String reason) {
        /**
         * @param treatment What must be done before the stack reaches the helmet slot.
         * @param material  The material the stack is built from.
         * @param model     The model, only set for a {@code DISGUISE}.
         * @param asset     The asset, only set for a {@code DISGUISE}.
         * @param reason    What is told, when it matters.
         */
        public Verdict {
            // Treatment and material must be present, and a null in either fails construction with
            // a NullPointerException named after the field.
            Objects.requireNonNull(treatment, "treatment");
            Objects.requireNonNull(material, "material");
            // The optional text fields are turned from null into empty strings, so readers of the
            // record never see null; new Verdict(KEEP, "stone", null, null, null) holds three
            // empty strings.
            model = model == null ? "" : model;
            asset = asset == null ? "" : asset;
            reason = reason == null ? "" : reason;
        }

        /**
         * Whether there is a stack left to put on the head, which is false only for a {@code REFUSE}.
         *
         * @return Whether the stack can be put on the helmet slot.
         */
        public boolean usable() {
            // Only REFUSE leaves nothing to wear, while WARN, REPLACE and DISGUISE all still yield
            // a stack.
            return this.treatment != Treatment.REFUSE;
        }
    }

    /**
     * What a caller gives to carry a verdict out, it holds the stack.
     */
    public interface Editor {

        /**
         * Neutralize the attributes of the stack.
         */
        void neutralizeAttributes();

        /**
         * Remove every enchantment.
         */
        void removeEnchantments();

        /**
         * Disguise the stack.
         *
         * @param model The model to build from.
         * @param asset The asset to build with.
         */
        void disguise(String model, String asset);
    }

    /** The materials that are refused as hats, with what they would give the wearer. */
    private static final Map<String, String> REFUSED = Map.of(
            "turtle_helmet", "gives water breathing");

    /** The materials that are replaced, with the material worn instead. */
    private static final Map<String, String> REPLACED = Map.of(
            "carved_pumpkin", "jack_o_lantern");

    /** The materials that make mobs notice the wearer, with the mobs named in the warning. */
    private static final Map<String, String> NOTICED = Map.ofEntries(
            Map.entry("skeleton_skull", "skeletons"),
            Map.entry("zombie_head", "zombies"),
            Map.entry("creeper_head", "creepers"),
            Map.entry("piglin_head", "piglins"));

    /** The golden armor pieces, disguised rather than worn as picked. */
    private static final Set<String> GOLDEN = Set.of(
            "golden_helmet", "golden_chestplate", "golden_leggings", "golden_boots");

    /**
     * The material a disguised stack is built from.
     */
    public static final String DISGUISE_BASE = "paper";

    /**
     * The constructor throws even when reached by reflection, so the class is used only through
     * its static members.
     */
    private HatSafety() {
        throw new AssertionError();
    }

    /**
     * @param material The material named in the catalog, with or without its namespace.
     * @return What is done with it, decided here and done by the editor of the caller.
     */
    public static Verdict check(String material) {
        // A null name becomes the empty key, which matches no table and ends as KEEP. Otherwise
        // whitespace is stripped and the case folded with the root locale, so "
        // Minecraft:Turtle_Helmet " becomes "minecraft:turtle_helmet".
        String key = material == null ? "" : material.strip().toLowerCase(Locale.ROOT);
        // Only this one namespace prefix is removed, because the tables are keyed by the bare
        // name; the example above ends as "turtle_helmet", while other namespaces keep their
        // prefix and fall through to KEEP.
        if (key.startsWith("minecraft:")) {
            key = key.substring("minecraft:".length());
        }
        // Refusal is tested first, so it wins over every other table; the reason joins key and
        // table text, giving "turtle_helmet gives water breathing, pick another item".
        String refusal = REFUSED.get(key);
        if (refusal != null) {
            return new Verdict(Treatment.REFUSE, key, "", "", key + " " + refusal + ", pick another item");
        }
        // A replacement puts the substitute into the material field, so carved_pumpkin yields
        // REPLACE with material jack_o_lantern and a reason naming both.
        String better = REPLACED.get(key);
        if (better != null) {
            return new Verdict(Treatment.REPLACE, better, "", "",
                    key + " blurs the screen of the wearer and calms endermen, "
                    + better + " is worn instead");
        }
        // The stack is built from DISGUISE_BASE, the requested name goes into model and the asset
        // is "gold", with an empty reason; golden_boots gives (DISGUISE, paper, golden_boots,
        // gold, "").
        if (GOLDEN.contains(key)) {
            return new Verdict(Treatment.DISGUISE, DISGUISE_BASE, key, "gold", "");
        }
        // Warned materials keep their own name as the material, and the mob group from the table
        // is placed into the reason text.
        String notices = NOTICED.get(key);
        if (notices != null) {
            return new Verdict(Treatment.WARN, key, "", "",
                    key + " makes " + notices + " notice the wearer later, a player head with a texture looks the same without that");
        }
        // Anything found in no table is kept under its normalized key.
        return new Verdict(Treatment.KEEP, key, "", "", "");
    }

    /**
     * Runs what the verdict asks for on the editor.
     *
     * <p>A refused verdict is never applied, here it throws with its reason. Neutralization and
     * enchantment removal run for every usable verdict, the disguise only for a {@code DISGUISE}.
     *
     * @param verdict The verdict to carry out.
     * @param editor  The editor the verdict is carried out on.
     */
    public static void apply(Verdict verdict, Editor editor) {
        // Both arguments are checked before the verdict is read, so a null never reaches the
        // editor.
        Objects.requireNonNull(verdict, "verdict");
        Objects.requireNonNull(editor, "editor");
        // The throw comes before either editor call, so a refused verdict leaves the stack
        // untouched, and the exception message is exactly the reason text built by check.
        if (!verdict.usable()) {
            throw new IllegalArgumentException(verdict.reason());
        }
        // These two calls run for KEEP, WARN, REPLACE and DISGUISE alike, and always before the
        // disguise.
        editor.neutralizeAttributes();
        editor.removeEnchantments();
        // Only a disguise passes model and asset on; for the other treatments those fields are
        // empty and go unused.
        if (verdict.treatment() == Treatment.DISGUISE) {
            editor.disguise(verdict.model(), verdict.asset());
        }
    }
}
