/*
 * Reads the cosmetics YAML into one immutable record and, on the way, completes the file with
 * every missing default. load creates the parent folder, loads or creates the node tree, lets
 * fillDefaults add absent keys and seed the catalogue, saves only when something was added, hands
 * header and key comments to YamlComments, and then passes the tree to read. read clamps the
 * numbers, builds rarities and categories first because each catalogue entry is checked against
 * them, then parses each cosmetic. Broken entries are dropped and every message goes into one
 * shared problems list that ends up in the record. The default catalogue is written by
 * writeCatalogue through the Seeds and Seed builders, which only touch ids that are absent and
 * newer than the file's catalogue-version, while defaults() runs the same path on an in-memory
 * tree.
 */
package net.torvaren.core.cosmetics;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.torvaren.api.admin.NoticeText;
import net.torvaren.api.cosmetics.Cosmetic;
import net.torvaren.api.cosmetics.CosmeticHat;
import net.torvaren.api.cosmetics.CosmeticLook;
import net.torvaren.api.cosmetics.CosmeticParticles;
import net.torvaren.api.cosmetics.CosmeticPrice;
import net.torvaren.api.cosmetics.CosmeticRarity;
import net.torvaren.api.cosmetics.CosmeticSlot;
import net.torvaren.shared.config.YamlComments;
import net.torvaren.shared.cosmetics.CosmeticCategory;
import net.torvaren.shared.cosmetics.HatSafety;
import net.torvaren.shared.cosmetics.HatTextures;
import net.torvaren.shared.reward.RewardConfig;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurateException;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * What is read from {@code cosmetics.yml}: where the menu runs, how much the particles may use
 * each tick, what lets a projectile trail or a kill effect run on its own, the rarities and
 * categories, and the catalogue itself. The catalogue is data, not code: a new trail, a new aura
 * or a whole new category is a section here, no new build.
 *
 * <p>Like the other yml files the documentation travels with the values
 * ({@link YamlComments}), and a first install starts with a complete catalogue of trails, auras,
 * hats, arrow trails, kill effects and win effects.
 */
public record CosmeticSettings(
        List<String> activeGroups,
        boolean equipAfterPurchase,
        int previewSeconds,
        boolean hideCommand,
        boolean profileEntry,
        Performance performance,
        Triggers triggers,
        List<CosmeticRarity> rarities,
        List<CosmeticCategory> categories,
        List<Cosmetic> cosmetics,
        List<String> problems) {

    /**
     * Bare file name only: load itself takes a full Path and never reads this constant.
     */
    public static final String FILE_NAME = "cosmetics.yml";

    /** Currency of a price without a currency and of the seeded catalogue. */
    public static final String DEFAULT_CURRENCY = "coins";

    /** Bumped whenever a TORVAREN update adds new default cosmetics to the catalogue. */
    public static final int CATALOGUE_VERSION = 2;

    /**
     * Each DEFAULT_ value is used twice: fillDefaults writes it into a missing key and read falls
     * back to it when the key is absent, so a fresh file and the built-in defaults agree. The
     * preview length is clamped to 0..30 by read.
     */
    static final int DEFAULT_PREVIEW_SECONDS = 5;
    /**
     * Ticks between particle frames; read clamps the configured value into 1..20, so 0 reads as 1
     * and 40 as 20.
     */
    static final int DEFAULT_INTERVAL = 3;
    /**
     * Particles per frame over all players together; read clamps it into 50..20000.
     */
    static final int DEFAULT_MAX_PARTICLES = 1500;
    /**
     * Blocks; read clamps it into 4..96.
     */
    static final int DEFAULT_VIEW_DISTANCE = 24;
    /**
     * Concurrent kill and win effects; read clamps it into 1..500, so at least one effect can
     * always run.
     */
    static final int DEFAULT_MAX_EFFECTS = 32;
    /**
     * Effect entities at once; read clamps it into 0..2000, so unlike max-effects a value of 0 is
     * kept as 0.
     */
    static final int DEFAULT_MAX_EFFECT_ENTITIES = 120;
    /**
     * Ticks between projectile trail frames; read clamps it into 1..10.
     */
    static final int DEFAULT_TRAIL_INTERVAL = 1;
    /**
     * Trail lifetime in ticks; read clamps it into 20..1200, that is 1 to 60 seconds at 20 ticks
     * per second.
     */
    static final int DEFAULT_TRAIL_TICKS = 160;
    /**
     * Projectiles with a trail at once; read clamps it into 1..2000.
     */
    static final int DEFAULT_TRAIL_TRACKED = 200;
    /**
     * Written into triggers.projectile-trail.projectiles when that key is absent and used by read
     * for an absent key; a key that is present but empty stays empty instead.
     */
    static final List<String> DEFAULT_PROJECTILES =
            List.of("arrow", "spectral_arrow", "trident", "snowball", "egg", "ender_pearl");

    /**
     * The particle budget: trails and auras draw on one task that only exists while somebody
     * wears a trail or an aura anywhere on the server. What does not fit into a frame waits for
     * the next frame.
     *
     * @param intervalTicks    ticks between two particle frames.
     * @param maxParticles     particles sent per frame in total, over all players together.
     * @param viewDistance     blocks within which players see the trails and auras of others.
     * @param maxEffects       kill and win effects running at the same time on this server.
     * @param maxEffectEntities entities kill and win effects may have at the same time.
     */
    public record Performance(int intervalTicks, int maxParticles, int viewDistance,
                              int maxEffects, int maxEffectEntities) {

        /**
         * Built from the same constants read falls back to, and every value lies inside read's
         * clamp ranges, so a file without a performance section reads to a Performance equal to
         * this one.
         */
        public static final Performance DEFAULT = new Performance(DEFAULT_INTERVAL,
                DEFAULT_MAX_PARTICLES, DEFAULT_VIEW_DISTANCE, DEFAULT_MAX_EFFECTS,
                DEFAULT_MAX_EFFECT_ENTITIES);
    }

    /**
     * What plays by itself, so server plugins need not instrument anything.
     *
     * @param projectileAuto     projectile trails follow projectiles automatically.
     * @param projectiles        projectile types that get a trail.
     * @param trailInterval      ticks between two frames of a projectile trail.
     * @param trailTicks         a trail stops when the projectile lands, is removed or this old.
     * @param trailTracked       projectiles with a trail at once.
     * @param killAuto           kill effects play by themselves.
     * @param mobKills           true: kill effects also play for kills of mobs.
     */
    public record Triggers(boolean projectileAuto, List<String> projectiles, int trailInterval,
                           int trailTicks, int trailTracked, boolean killAuto, boolean mobKills) {

        /**
         * Both auto flags on and mob kills off, the same values fillDefaults writes and read uses
         * for absent keys.
         */
        public static final Triggers DEFAULT = new Triggers(true, DEFAULT_PROJECTILES,
                DEFAULT_TRAIL_INTERVAL, DEFAULT_TRAIL_TICKS, DEFAULT_TRAIL_TRACKED, true, false);

        /** Lowercase types without namespace, the names listeners compare against. */
        public Triggers {
            // Example: [" Minecraft:Arrow ", "arrow", ""] becomes [arrow]: each entry is stripped
            // and lowercased, the minecraft: prefix is cut off, blanks are dropped and later
            // duplicates removed. A null list becomes empty instead of failing, and toList makes
            // the result unmodifiable.
            projectiles = projectiles == null ? List.of() : projectiles.stream()
                    .map(type -> type.strip().toLowerCase(Locale.ROOT))
                    .map(type -> type.startsWith("minecraft:") ? type.substring("minecraft:".length()) : type)
                    .filter(type -> !type.isEmpty())
                    .distinct()
                    .toList();
        }

        /**
         * Only the argument is lowercased before the exact lookup, so "ARROW" matches the stored
         * "arrow"; a null type is never tracked.
         */
        public boolean tracks(String type) {
            return type != null && projectiles.contains(type.toLowerCase(Locale.ROOT));
        }

        /** Whether this trigger kind runs on its own. */
        public boolean auto(CosmeticSlot slot) {
            // Only two slots have automatic triggers; every other slot, win effects included,
            // answers false whatever the flags say.
            if (CosmeticSlot.PROJECTILE_TRAIL.equals(slot)) {
                return projectileAuto;
            }
            return CosmeticSlot.KILL_EFFECT.equals(slot) && killAuto;
        }
    }

    // --- the first-install catalogue -------------------------------------------------------

    private record RaritySeed(String id, String color) {
    }

    /**
     * Default of one category: slot, menu icon, pane material, sort order and groups. fillDefaults
     * writes it into a fresh file and categories() uses it as the base that a file entry
     * overrides.
     */
    private record CategorySeed(CosmeticSlot slot, String icon, String pane, int order, List<String> groups) {
    }

    /**
     * fillDefaults writes these in list order and numbers their order key 0..4 from that position;
     * each name is written as the message key cosmetics.rarity.<id>.
     */
    private static final List<RaritySeed> RARITIES = List.of(
            new RaritySeed("common", "#D4D4D8"),
            new RaritySeed("uncommon", "#4ADE80"),
            new RaritySeed("rare", "#38BDF8"),
            new RaritySeed("epic", "#C084FC"),
            new RaritySeed("legendary", "#FBBF24"));

    /** "*" in {@code groups} means every server, empty groups use active-groups. */
    private static final List<CategorySeed> CATEGORIES = List.of(
            new CategorySeed(CosmeticSlot.TRAIL, "blaze_powder", "orange_stained_glass_pane", 1, List.of()),
            new CategorySeed(CosmeticSlot.AURA, "end_crystal", "magenta_stained_glass_pane", 2, List.of()),
            new CategorySeed(CosmeticSlot.HAT, "golden_helmet", "light_blue_stained_glass_pane", 3, List.of()),
            new CategorySeed(CosmeticSlot.PROJECTILE_TRAIL, "spectral_arrow", "yellow_stained_glass_pane", 4,
                    List.of("*")),
            new CategorySeed(CosmeticSlot.KILL_EFFECT, "iron_sword", "red_stained_glass_pane", 5, List.of("*")),
            new CategorySeed(CosmeticSlot.WIN_EFFECT, "totem_of_undying", "lime_stained_glass_pane", 6,
                    List.of("*")));

    /** Head texture of the seeded germany-fan hat. */
    static final String GERMANY_TEXTURE = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0"
            + "dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNWU3ODk5YjQ4MDY4NTg2OTdlMjgzZjA4NGQ5MTczZmU0ODc4"
            + "ODY0NTM3NzQ2MjZiMjRiZDhjZmVjYzc3YjNmIn19fQ==";

    /**
     * Six dust colours shared by several seeds; they are read back through color(), so each must
     * stay in #RRGGBB form.
     */
    private static final List<String> RAINBOW =
            List.of("#F87171", "#FB923C", "#FACC15", "#4ADE80", "#22D3EE", "#A78BFA");

    /**
     * The file's own lines come first, then an empty line, then YamlComments.TEXT_HELP, joined
     * once into an unmodifiable list that load passes to YamlComments.apply on every load.
     */
    private static final List<String> HEADER = Stream.concat(Stream.of(
            "Cosmetics: particle trails and auras, hats, arrow trails, kill effects and win effects.",
            "Players open the menu with /cosmetics or the cosmetics item in the lobby hotbar and buy with the",
            "currencies of economy.currencies. Ownership and what is equipped are stored per player in the",
            "network storage, so with MONGO or MYSQL they count on every server.",
            "Keep this file the same on every server, /torvaren reload reads it again.", ""),
            YamlComments.TEXT_HELP.stream()).toList();

    /**
     * Keys are dotted paths into the node tree and match the keys fillDefaults writes; parent keys
     * such as sub-commands and lobby carry their own text besides their children. Map.ofEntries
     * rejects a duplicate key, so adding the same key twice fails class initialisation.
     */
    private static final Map<String, List<String>> COMMENTS = Map.ofEntries(
            Map.entry("active-groups", List.of(
                    "Server groups of servers.yml (or server ids) where trails, auras and hats show.",
                    "A category can list its own groups, \"*\" means every server. Game plugins can switch a",
                    "category on for a round through the API.")),
            Map.entry("equip-after-purchase", List.of(
                    "Puts a cosmetic on right after it was bought in the menu.")),
            Map.entry("preview-seconds", List.of(
                    "Right click in the menu shows particles in front of the player for this many seconds,",
                    "only to that player. 0 turns the preview off.")),
            Map.entry("sub-commands", List.of(
                    "false removes a part of /cosmetics everywhere.")),
            Map.entry("sub-commands.hide", List.of(
                    "/cosmetics hide: a player stops seeing the particles of others.")),
            Map.entry("lobby", List.of(
                    "The lobby reaches the menu through its cosmetics hotbar item (items.cosmetics in the lobby",
                    "config.yml).")),
            Map.entry("lobby.profile-entry", List.of(
                    "Also adds an entry to the lobby profile menu.")),
            Map.entry("performance", List.of(
                    "Particles run on one task that only exists while someone wears a trail or an aura.")),
            Map.entry("performance.interval-ticks", List.of("Ticks between two particle frames, 1 to 20.")),
            Map.entry("performance.max-particles", List.of(
                    "Particles sent per frame to all players together. Above it the rest waits for the next frame.")),
            Map.entry("performance.view-distance", List.of(
                    "Blocks within which players see the particles of others.")),
            Map.entry("performance.max-effects", List.of(
                    "Kill and win effects that may run at the same time on this server. Effects share",
                    "max-particles per tick with arrow trails, a full tick skips particles, not the effect.")),
            Map.entry("performance.max-effect-entities", List.of(
                    "Entities effects may have at once (squids, sheep, items, fireworks, displays). They are",
                    "only shown to the players who see the effect, cannot be hurt, picked up or used and are",
                    "removed when the effect ends, the chunk unloads or the server stops.")),
            Map.entry("triggers", List.of(
                    "Arrow trails and kill effects play by themselves, no game plugin needed. A game plugin that",
                    "wants to decide itself (for example only final kills) sets auto: false here or calls",
                    "setAutomatic(slot, false) and plays effects through the API or /cosmetics play.")),
            Map.entry("triggers.projectile-trail.projectiles", List.of(
                    "Projectile types that get the trail: arrow, spectral_arrow, trident, snowball, egg,",
                    "ender_pearl, fishing_bobber, wind_charge, splash_potion, lingering_potion, experience_bottle.")),
            Map.entry("triggers.projectile-trail.interval-ticks", List.of(
                    "Ticks between two trail frames, 1 to 10.")),
            Map.entry("triggers.projectile-trail.max-ticks", List.of(
                    "A trail stops when the projectile lands, is removed or flew this many ticks.")),
            Map.entry("triggers.projectile-trail.max-tracked", List.of(
                    "Projectiles with a trail at once.")),
            Map.entry("triggers.kill-effect.mob-kills", List.of(
                    "true also plays kill effects when a player kills a mob.")),
            Map.entry("catalogue-version", List.of(
                    "Newer TORVAREN versions add their new default cosmetics once and raise this number.",
                    "Cosmetics you changed or removed are never touched or brought back.")),
            Map.entry("rarities", List.of(
                    "Rarities with their colour. name is a text, a message key or one text per language,",
                    "order sorts the menu.")),
            Map.entry("categories", List.of(
                    "One category per slot, a player wears one cosmetic per slot. enabled: false hides the",
                    "category and everything in it. groups empty uses active-groups.",
                    "projectile-trail and kill-effect play by themselves (see triggers), win-effect through",
                    "/cosmetics play or the API, because there is no common win event.")),
            Map.entry("cosmetics", List.of(
                    "category: trail, aura, hat, projectile-trail, kill-effect, win-effect or a slot of a plugin.",
                    "name and description: a text, a message key or one text per language.",
                    "price and currency: bought in the menu. Without a price a cosmetic comes from permission,",
                    "rewards (custom: {cosmetic: <id>} in daily-rewards.yml or votes.yml), /cosmetics give",
                    "or plugins. permission: players with it own the cosmetic for free.",
                    "hidden: true shows it in the menu only once it is owned.",
                    "Hats: item (any item or block) or texture (head texture value, URL or hash).",
                    "Particles under effect: particle (dust, flame, note, heart, end_rod, block, ...), shape",
                    "(point, ring, halo, spiral, orbit, wings, burst, heart, pillar, wave, rings, meteor, rain,",
                    "swirl, ghost, crown, gyro, rain-cloud, none or one of a plugin), colors for dust, size,",
                    "count, spread, speed, radius, height (lifts the shape), points, spin and sound (played",
                    "with kill and win effects). variant is the block or item of block and item particles.",
                    "Kill and win effects also take kind (particles, lightning, lightning-storm, squid,",
                    "fountain, tombstone, firework, fireworks, totem, sheep or one of a plugin) and duration",
                    "in ticks (20 are one second). variant is the item of a fountain, the block of a tombstone",
                    "and the firework type (ball, ball_large, star, burst, creeper).")));

    /**
     * @param activeGroups     server groups where the menu and own cosmetics run.
     * @param equipAfterPurchase a bought cosmetic is put on right away.
     * @param previewSeconds   preview length, 0 disables the preview.
     * @param hideCommand      the /cosmetics hide subcommand is available.
     * @param profileEntry     an entry for the cosmetics menu in the lobby profile menu.
     * @param performance      the particle budget.
     * @param triggers         what plays by itself.
     * @param rarities         rarities in menu order.
     * @param categories       one entry per categorised slot.
     * @param cosmetics        the catalogue, in menu order.
     * @param problems         what could not be read.
     */
    public CosmeticSettings {
        // List.copyOf gives unmodifiable copies and throws on a null list or a null element, so
        // the record never shares the ArrayLists that read builds and later changes to them cannot
        // reach it.
        activeGroups = List.copyOf(activeGroups);
        rarities = List.copyOf(rarities);
        categories = List.copyOf(categories);
        cosmetics = List.copyOf(cosmetics);
        problems = List.copyOf(problems);
    }

    /**
     * Loads the file, or writes the defaults on the first start. A file that cannot be read
     * keeps the defaults and names what was wrong. Entries that cannot work on their own
     * (unknown category, missing effect particle, hat without item or texture) are dropped, the
     * rest keeps working.
     *
     * @param currencies the currency ids of economy.currencies right now.
     * @param economy    whether an economy is installed.
     */
    public static CosmeticSettings load(Path file, Collection<String> currencies, boolean economy) {
        // Configurate's exceptions extend IOException, so a failed save or fill ends in the outer
        // catch and is rethrown unchecked; only a file that does not parse is turned into
        // defaults.
        try {
            // toAbsolutePath gives even a bare relative name a parent folder; the null check
            // covers a path that is a filesystem root.
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            YamlConfigurationLoader loader = loader(file);
            CommentedConfigurationNode root;
            try {
                // A missing file starts as an empty node, so fillDefaults writes the complete
                // file, including the whole catalogue, on the first start.
                root = Files.exists(file) ? loader.load() : loader.createNode();
            } catch (ConfigurateException e) {
                // A file that does not parse is not overwritten and gets no comments: the settings
                // come from an in-memory tree, and the parse message is the first entry of the
                // problems list, so the broken file stays as the operator left it.
                return read(filled(), List.of("cosmetics.yml could not be read, using the defaults: "
                        + e.getMessage()), currencies, economy);
            }
            // The save only happens when fillDefaults added something, so an unchanged file is not
            // rewritten on every load or reload.
            if (fillDefaults(root)) {
                loader.save(root);
            }
            // Called after any save, so the comments are applied to the file in its final form for
            // this load.
            YamlComments.apply(file, HEADER, COMMENTS);
            // Reads the tree that was just completed, so keys added on this start are already in
            // effect without a second load.
            return read(root, List.of(), currencies, economy);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The built-in defaults, without a file. */
    public static CosmeticSettings defaults() {
        // The currency list contains gems and economy is true, so every seeded price, in coins or
        // in gems, passes the check in price() and the built-in catalogue keeps all of its prices.
        return read(filled(), List.of(), List.of(DEFAULT_CURRENCY, "gems"), true);
    }

    /**
     * Works on any node tree, the loaded file or an in-memory one from filled(). problems starts
     * as a copy of initial, so the caller's list is never changed; every step below appends to
     * this one list, which becomes the record's problems.
     */
    static CosmeticSettings read(ConfigurationNode root, List<String> initial, Collection<String> currencies,
                                 boolean economy) {
        List<String> problems = new ArrayList<>(initial);
        // A single text such as "lobby" counts as a one-entry list; an absent key gives an empty
        // list.
        List<String> groups = strings(root.node("active-groups"));

        ConfigurationNode performance = root.node("performance");
        // Out-of-range values are clamped instead of rejected and no problem is reported:
        // interval-ticks 0 reads as 1, max-particles 100000 as 20000.
        Performance limits = new Performance(
                Math.clamp(performance.node("interval-ticks").getInt(DEFAULT_INTERVAL), 1, 20),
                Math.clamp(performance.node("max-particles").getInt(DEFAULT_MAX_PARTICLES), 50, 20_000),
                Math.clamp(performance.node("view-distance").getInt(DEFAULT_VIEW_DISTANCE), 4, 96),
                Math.clamp(performance.node("max-effects").getInt(DEFAULT_MAX_EFFECTS), 1, 500),
                Math.clamp(performance.node("max-effect-entities").getInt(DEFAULT_MAX_EFFECT_ENTITIES), 0, 2_000));

        ConfigurationNode trails = root.node("triggers", "projectile-trail");
        ConfigurationNode kills = root.node("triggers", "kill-effect");
        // An absent projectiles key means the default list, while a present but empty one means no
        // projectile gets a trail; the Triggers constructor then normalises the names.
        Triggers triggers = new Triggers(
                trails.node("auto").getBoolean(true),
                trails.node("projectiles").virtual() ? DEFAULT_PROJECTILES : strings(trails.node("projectiles")),
                Math.clamp(trails.node("interval-ticks").getInt(DEFAULT_TRAIL_INTERVAL), 1, 10),
                Math.clamp(trails.node("max-ticks").getInt(DEFAULT_TRAIL_TICKS), 20, 1200),
                Math.clamp(trails.node("max-tracked").getInt(DEFAULT_TRAIL_TRACKED), 1, 2_000),
                kills.node("auto").getBoolean(true),
                kills.node("mob-kills").getBoolean(false));

        // Rarities and categories are read before the catalogue because each cosmetic checks its
        // rarity against rarityIds. rarities() never returns an empty list, so rarityIds always
        // holds at least one id.
        List<CosmeticRarity> rarities = rarities(root.node("rarities"), problems);
        List<CosmeticCategory> categories = categories(root.node("categories"), problems);
        Set<String> rarityIds = new LinkedHashSet<>();
        rarities.forEach(rarity -> rarityIds.add(rarity.id()));
        // Lowercased because price() lowercases the configured currency too: "Gems" in the economy
        // and "GEMS" on a cosmetic still match.
        Set<String> knownCurrencies = new LinkedHashSet<>();
        currencies.forEach(currency -> knownCurrencies.add(currency.toLowerCase(Locale.ROOT)));

        List<Cosmetic> cosmetics = new ArrayList<>();
        // Each entry is read on its own; one that cannot work adds its problem and is left out
        // without stopping the others.
        root.node("cosmetics").childrenMap().forEach((key, node) ->
                cosmetic(key.toString(), node, rarityIds, knownCurrencies, economy, problems)
                        .ifPresent(cosmetics::add));

        // preview-seconds is clamped into 0..30, 0 turning the preview off; the remaining flags
        // fall back to the same values fillDefaults writes.
        return new CosmeticSettings(groups,
                root.node("equip-after-purchase").getBoolean(true),
                Math.clamp(root.node("preview-seconds").getInt(DEFAULT_PREVIEW_SECONDS), 0, 30),
                root.node("sub-commands", "hide").getBoolean(true),
                root.node("lobby", "profile-entry").getBoolean(false),
                limits, triggers, rarities, categories, cosmetics, problems);
    }

    /**
     * Turns each child of rarities into a CosmeticRarity: an invalid id is skipped with a problem,
     * a bad colour falls back to white with a problem, and a name that cannot be read leaves the
     * name null.
     */
    private static List<CosmeticRarity> rarities(ConfigurationNode node, List<String> problems) {
        List<CosmeticRarity> rarities = new ArrayList<>();
        // index counts accepted rarities only, so without order keys the first valid rarity gets 0
        // and the next 1, even with an invalid id between them.
        int index = 0;
        for (Map.Entry<Object, ? extends ConfigurationNode> entry : node.childrenMap().entrySet()) {
            // Ids are normalised before the check: " Epic " is stored as "epic", the form that
            // cosmetic() compares its lowercased rarity against.
            String id = entry.getKey().toString().strip().toLowerCase(Locale.ROOT);
            ConfigurationNode rarity = entry.getValue();
            if (!CosmeticRarity.ID.matcher(id).matches()) {
                problems.add("rarities." + id + " is no valid rarity id, use " + CosmeticRarity.ID.pattern());
                continue;
            }
            // A missing color reads as #FFFFFF and passes; only a present value that color()
            // cannot read reports a problem.
            String colorText = rarity.node("color").getString("#FFFFFF");
            int color = color(colorText).orElseGet(() -> {
                problems.add("rarities." + id + ".color '" + colorText + "' is no colour such as #FBBF24");
                return 0xFFFFFF;
            });
            NoticeText name = RewardConfig.text(rarity.node("name"), "rarities." + id + ".name", problems)
                    .orElse(null);
            rarities.add(new CosmeticRarity(id, name, color, rarity.node("order").getInt(index)));
            index++;
        }
        // Guarantees at least one rarity, which cosmetic() relies on when it moves an unknown
        // rarity to the first id.
        if (rarities.isEmpty()) {
            problems.add("rarities is empty, every cosmetic is common");
            rarities.add(CosmeticRarity.of("common", "Common", 0xD4D4D8, 0));
        }
        return rarities;
    }

    /**
     * Starts with one category per seeded slot and lets each file entry replace its slot; a seeded
     * slot missing from the file keeps its defaults, enabled and named by the message key
     * cosmetics.category.<slot>.
     */
    private static List<CosmeticCategory> categories(ConfigurationNode node, List<String> problems) {
        Map<CosmeticSlot, CosmeticCategory> categories = new LinkedHashMap<>();
        for (CategorySeed seed : CATEGORIES) {
            categories.put(seed.slot(), new CosmeticCategory(seed.slot(), true,
                    NoticeText.of("cosmetics.category." + seed.slot().id()),
                    seed.icon(), seed.pane(), seed.order(), seed.groups()));
        }
        // A key that is not a valid slot is reported and skipped; a valid slot outside CATEGORIES,
        // such as a plugin slot, is accepted and takes its missing values from
        // CosmeticCategory.fallback.
        node.childrenMap().forEach((key, category) -> {
            Optional<CosmeticSlot> slot = CosmeticSlot.parse(key.toString());
            if (slot.isEmpty()) {
                problems.add("categories." + key + " is no valid slot, use " + CosmeticSlot.ID.pattern());
                return;
            }
            // Every field the entry leaves out comes from this fallback, so an entry holding only
            // enabled: false keeps the seeded name, icon, pane, order and groups.
            CosmeticCategory fallback = categories.getOrDefault(slot.get(), CosmeticCategory.fallback(slot.get()));
            NoticeText name = RewardConfig.text(category.node("name"),
                    "categories." + key + ".name", problems).orElse(fallback.name());
            // Absent groups inherit the fallback's list; a present but empty list stays empty,
            // which stands for active-groups.
            List<String> groups = category.node("groups").virtual() ? fallback.groups()
                    : strings(category.node("groups"));
            // Putting a key that is already there into a LinkedHashMap keeps its position, so
            // seeded slots stay in seed order and plugin slots follow in file order, whatever
            // order the file lists them in.
            categories.put(slot.get(), new CosmeticCategory(slot.get(),
                    category.node("enabled").getBoolean(true), name,
                    category.node("icon").getString(fallback.icon()),
                    category.node("pane").getString(fallback.pane()),
                    category.node("order").getInt(fallback.order()), groups));
        });
        return List.copyOf(categories.values());
    }

    /** One catalogue entry; broken entries are dropped and named, the rest keeps working. */
    private static Optional<Cosmetic> cosmetic(String id, ConfigurationNode node, Set<String> rarities,
                                               Set<String> currencies, boolean economy,
                                               List<String> problems) {
        // Prefix of every problem about this entry, e.g. cosmetics.flame-trail.effect.particle.
        String path = "cosmetics." + id;
        // An invalid id drops the entry before any other key is read.
        if (!Cosmetic.validId(id)) {
            problems.add(path + " is no valid id, use " + Cosmetic.ID.pattern());
            return Optional.empty();
        }
        // category has no default: the empty text goes to CosmeticSlot.parse, and when nothing is
        // parsed the entry is dropped.
        String categoryText = node.node("category").getString("");
        Optional<CosmeticSlot> slot = CosmeticSlot.parse(categoryText);
        if (slot.isEmpty()) {
            problems.add(path + ".category '" + categoryText + "' is no category");
            return Optional.empty();
        }
        // Defaults to "common"; if the rarities section has no common, an entry without a rarity
        // key is reported and moved to the first rarity like any other unknown rarity.
        String rarity = node.node("rarity").getString("common").strip().toLowerCase(Locale.ROOT);
        if (!rarities.contains(rarity)) {
            // rarityIds keeps insertion order, so this is the first rarity read from the file,
            // "common" in the seeded file.
            String first = rarities.iterator().next();
            problems.add(path + ".rarity '" + rarity + "' is unknown, using " + first);
            rarity = first;
        }
        // A problem with the price never drops the entry: a null price keeps the cosmetic, only
        // not for sale.
        CosmeticPrice price = price(node, path, currencies, economy, problems);
        // Hat slots read texture or item from the entry itself; every other slot reads its look
        // from the effect sub-node, whose problems are reported under path.effect.
        Optional<CosmeticLook> look = slot.get().hat()
                ? hat(node, path, problems)
                : particles(node.node("effect"), path + ".effect", slot.get(), problems);
        if (look.isEmpty()) {
            return Optional.empty();
        }
        // Cosmetic's constructor may still reject the combination with IllegalArgumentException;
        // its message becomes the problem and only this entry is dropped, not the whole load. A
        // name or description that cannot be read is passed as null.
        try {
            return Optional.of(new Cosmetic(id, slot.get(),
                    RewardConfig.text(node.node("name"), path + ".name", problems).orElse(null),
                    RewardConfig.text(node.node("description"), path + ".description", problems).orElse(null),
                    rarity,
                    node.node("icon").getString(""),
                    price,
                    node.node("permission").getString(""),
                    node.node("hidden").getBoolean(false),
                    node.node("order").getInt(0),
                    look.get()));
        } catch (IllegalArgumentException e) {
            problems.add(path + ": " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Returns null for "not for sale"; every problem is reported here and the entry itself stays.
     */
    private static CosmeticPrice price(ConfigurationNode node, String path, Set<String> currencies, boolean economy,
                                       List<String> problems) {
        // A missing price reads as 0.
        long amount = node.node("price").getLong(0);
        if (amount < 0) {
            problems.add(path + ".price must not be negative, it is not for sale");
            return null;
        }
        // Zero is the normal "not for sale" case and is not reported; such a cosmetic comes from a
        // permission, rewards, a command or a plugin.
        if (amount == 0) {
            return null;
        }
        // Without a currency key the price is in coins, lowercased so it matches the lowercased
        // currency ids.
        String currency = node.node("currency").getString(DEFAULT_CURRENCY).strip().toLowerCase(Locale.ROOT);
        // Without an economy there is no list to check against, so the currency is kept as
        // configured.
        if (economy && !currencies.contains(currency)) {
            problems.add(path + ".currency '" + currency + "' is no currency of economy.currencies,"
                    + " it is not for sale");
            return null;
        }
        // CosmeticPrice.of can still reject the pair; the entry then stays in the catalogue but is
        // not for sale.
        try {
            return CosmeticPrice.of(currency, amount);
        } catch (IllegalArgumentException e) {
            problems.add(path + ".currency: " + e.getMessage());
            return null;
        }
    }

    /** A hat: a texture beats an item, an item has to pass {@link HatSafety}. */
    private static Optional<CosmeticLook> hat(ConfigurationNode node, String path, List<String> problems) {
        // texture is read first and decides alone whenever it is not blank: an entry with both
        // keys uses the texture, and a texture that cannot be read drops the entry even though a
        // usable item is present.
        String texture = node.node("texture").getString("");
        String item = node.node("item").getString("");
        if (!texture.isBlank()) {
            if (HatTextures.hash(texture).isEmpty()) {
                problems.add(path + ".texture is no head texture value, URL or hash");
                return Optional.empty();
            }
            return Optional.of(CosmeticHat.head(texture));
        }
        // Neither key gives the hat anything to show, so the entry is dropped.
        if (item.isBlank()) {
            problems.add(path + " needs an item or a texture");
            return Optional.empty();
        }
        // A verdict can carry a reason and still be usable, so the reason is reported before
        // usability is decided; a usable item with a reason stays in the catalogue.
        HatSafety.Verdict verdict = HatSafety.check(item);
        if (!verdict.reason().isEmpty()) {
            problems.add(path + ".item: " + verdict.reason());
        }
        if (!verdict.usable()) {
            return Optional.empty();
        }
        // For a REPLACE verdict the hat uses the material HatSafety chose instead of the
        // configured item; any other usable verdict keeps the item text as written.
        return Optional.of(CosmeticHat.item(
                verdict.treatment() == HatSafety.Treatment.REPLACE ? verdict.material() : item));
    }

    private static Optional<CosmeticLook> particles(ConfigurationNode node, String path, CosmeticSlot slot,
                                                    List<String> problems) {
        // node is the effect sub-node; without a particle there is nothing to draw, so the entry
        // is dropped.
        String particle = node.node("particle").getString("");
        if (particle.isBlank()) {
            problems.add(path + ".particle is missing");
            return Optional.empty();
        }
        // An absent shape takes the slot's default, e.g. an aura without shape becomes "ring"; the
        // value is only stripped and lowercased here, not checked.
        String shape = node.node("shape").getString(defaultShape(slot)).strip().toLowerCase(Locale.ROOT);
        List<Integer> colors = new ArrayList<>();
        // Bad colours are skipped one by one: ["#FF0000", "red"] keeps 0xFF0000 and reports "red",
        // and the entry itself stays.
        for (String text : strings(node.node("colors"))) {
            color(text).ifPresentOrElse(colors::add,
                    () -> problems.add(path + ".colors: '" + text + "' is no colour such as #22D3EE"));
        }
        // Unset keys take neutral values: size 1, count 1, kind particles, zero or empty for the
        // rest. CosmeticParticles may reject values with IllegalArgumentException, which drops the
        // entry with its message.
        try {
            return Optional.of(new CosmeticParticles(shape, particle, colors,
                    (float) node.node("size").getDouble(1.0),
                    node.node("count").getInt(1),
                    node.node("spread").getDouble(0.0),
                    node.node("speed").getDouble(0.0),
                    node.node("radius").getDouble(0.0),
                    node.node("height").getDouble(0.0),
                    node.node("points").getInt(0),
                    node.node("spin").getDouble(0.0),
                    node.node("sound").getString(""),
                    node.node("kind").getString("particles"),
                    node.node("duration").getInt(0),
                    node.node("variant").getString("")));
        } catch (IllegalArgumentException e) {
            problems.add(path + ": " + e.getMessage());
            return Optional.empty();
        }
    }

    /** The shape a missing shape falls back to, depending on the slot. */
    static String defaultShape(CosmeticSlot slot) {
        // Also used by particles() for an absent shape, so the seeds can leave shape out for these
        // slots.
        if (slot.equals(CosmeticSlot.AURA)) {
            return "ring";
        }
        // Kill and win effects share one default shape.
        if (slot.equals(CosmeticSlot.KILL_EFFECT) || slot.equals(CosmeticSlot.WIN_EFFECT)) {
            return "burst";
        }
        // Trails, projectile trails and any plugin slot fall through to a single point.
        return "point";
    }

    /** Reads {@code #RRGGBB} or {@code &#RRGGBB} into the colour used for particles. */
    static Optional<Integer> color(String text) {
        // Null gives empty instead of failing.
        if (text == null) {
            return Optional.empty();
        }
        // Example: "&#22D3EE" loses its two-character prefix and "#FBBF24" its "#"; plain "FBBF24"
        // without a prefix is accepted as well.
        String hex = text.strip();
        if (hex.startsWith("&#")) {
            hex = hex.substring(2);
        } else if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        // Exactly six hex digits are required, so the short form "#FFF" and an eight-digit
        // "#FFFFFFFF" are both rejected.
        if (!hex.matches("[0-9a-fA-F]{6}")) {
            return Optional.empty();
        }
        // Six hex digits always fit into an int in 0x000000..0xFFFFFF: "FBBF24" becomes 0xFBBF24.
        return Optional.of(HexFormat.fromHexDigits(hex));
    }

    /** Fills missing keys with the defaults and seeds the cosmetics of newer catalogue versions. */
    static boolean fillDefaults(ConfigurationNode root) throws SerializationException {
        // The result tells load whether the tree has to be saved; it is true as soon as any key
        // was written.
        boolean changed = false;
        // Only an absent key is filled; an existing empty list stays empty.
        if (root.node("active-groups").virtual()) {
            root.node("active-groups").setList(String.class, List.of("lobby"));
            changed = true;
        }
        // |= evaluates every setIfAbsent, unlike ||, so each missing key is still filled after an
        // earlier one has already set changed.
        changed |= setIfAbsent(root.node("equip-after-purchase"), true);
        changed |= setIfAbsent(root.node("preview-seconds"), DEFAULT_PREVIEW_SECONDS);
        changed |= setIfAbsent(root.node("sub-commands", "hide"), true);
        changed |= setIfAbsent(root.node("lobby", "profile-entry"), false);
        changed |= setIfAbsent(root.node("performance", "interval-ticks"), DEFAULT_INTERVAL);
        changed |= setIfAbsent(root.node("performance", "max-particles"), DEFAULT_MAX_PARTICLES);
        changed |= setIfAbsent(root.node("performance", "view-distance"), DEFAULT_VIEW_DISTANCE);
        changed |= setIfAbsent(root.node("performance", "max-effects"), DEFAULT_MAX_EFFECTS);
        changed |= setIfAbsent(root.node("performance", "max-effect-entities"), DEFAULT_MAX_EFFECT_ENTITIES);
        ConfigurationNode trails = root.node("triggers", "projectile-trail");
        changed |= setIfAbsent(trails.node("auto"), true);
        // Same rule as active-groups: an absent key gets the default projectiles, a present empty
        // list is kept.
        if (trails.node("projectiles").virtual()) {
            trails.node("projectiles").setList(String.class, DEFAULT_PROJECTILES);
            changed = true;
        }
        changed |= setIfAbsent(trails.node("interval-ticks"), DEFAULT_TRAIL_INTERVAL);
        changed |= setIfAbsent(trails.node("max-ticks"), DEFAULT_TRAIL_TICKS);
        changed |= setIfAbsent(trails.node("max-tracked"), DEFAULT_TRAIL_TRACKED);
        changed |= setIfAbsent(root.node("triggers", "kill-effect", "auto"), true);
        changed |= setIfAbsent(root.node("triggers", "kill-effect", "mob-kills"), false);

        // Rarities are seeded only when the whole section is absent; a file with rarities of its
        // own gets none added. order counts 0..4 in seed order.
        if (root.node("rarities").virtual()) {
            int order = 0;
            for (RaritySeed seed : RARITIES) {
                ConfigurationNode rarity = root.node("rarities", seed.id());
                rarity.node("name").set("cosmetics.rarity." + seed.id());
                rarity.node("color").set(seed.color());
                rarity.node("order").set(order++);
            }
            changed = true;
        }
        // Unlike rarities, categories are filled slot by slot: a missing slot is added without
        // touching the slots the file already has.
        for (CategorySeed seed : CATEGORIES) {
            ConfigurationNode category = root.node("categories", seed.slot().id());
            if (!category.virtual()) {
                continue;
            }
            category.node("enabled").set(true);
            category.node("name").set("cosmetics.category." + seed.slot().id());
            category.node("icon").set(seed.icon());
            category.node("pane").set(seed.pane());
            category.node("order").set(seed.order());
            // groups is written even when empty, so the key is present and categories() reads it
            // as given instead of falling back.
            category.node("groups").setList(String.class, seed.groups());
            changed = true;
        }

        ConfigurationNode version = root.node("catalogue-version");
        // An absent cosmetics section counts as a fresh file even when catalogue-version is
        // present; after 0 writes every seed, since each belongs to version 1 or later.
        if (root.node("cosmetics").virtual()) {
            // A fresh file gets the whole current catalogue at once.
            version.set(CATALOGUE_VERSION);
            writeCatalogue(root.node("cosmetics"), 0);
            changed = true;
        } else {
            // A file with cosmetics but no catalogue-version counts as version 1. Example: seeded
            // 1 and CATALOGUE_VERSION 2 writes only the version-2 entries missing from the file,
            // then stores 2; at 2, or above it, nothing is written.
            int seeded = version.getInt(1);
            if (seeded < CATALOGUE_VERSION) {
                writeCatalogue(root.node("cosmetics"), seeded);
                version.set(CATALOGUE_VERSION);
                changed = true;
            }
        }
        return changed;
    }

    // --- default catalogue -----------------------------------------------------------------

    /** Writes the current default catalogue; entries already present are left untouched. */
    private static void writeCatalogue(ConfigurationNode cosmetics, int after)
            throws SerializationException {
        // One Seeds holds the cutoff for the whole run; each since() call below moves the version
        // the following entries belong to.
        Seeds seeds = new Seeds(cosmetics, after);

        // Particle trails at the feet.
        seeds.since(1);
        // Version-1 entries: written only when after is 0, that is for a file without a cosmetics
        // section. With after 1 or more they go to a detached node, so a version-1 entry the
        // operator removed is not brought back.
        seeds.add("flame-trail", "trail", "common", "blaze_powder")
                .name("Flame trail", "Flammenspur")
                .about("Small flames follow your steps.", "Kleine Flammen folgen deinen Schritten.")
                .price(500, DEFAULT_CURRENCY).effect("point", "flame").set("count", 2).set("spread", 0.08)
                .set("speed", 0.01);
        seeds.add("heart-trail", "trail", "uncommon", "red_dye")
                .name("Heart trail", "Herzspur")
                .about("Hearts wherever you walk.", "Herzen, wo immer du gehst.")
                .price(1000, DEFAULT_CURRENCY).effect("point", "heart").set("spread", 0.2).set("height", 0.3);
        seeds.add("note-trail", "trail", "uncommon", "note_block")
                .name("Music trail", "Musikspur")
                .about("Colourful notes on every step.", "Bunte Noten bei jedem Schritt.")
                .price(1000, DEFAULT_CURRENCY).effect("point", "note").set("spread", 0.3).set("height", 0.4);
        seeds.add("rainbow-trail", "trail", "rare", "prismarine_crystals")
                .name("Rainbow trail", "Regenbogenspur")
                .about("A trail that runs through every colour.", "Eine Spur, die durch alle Farben läuft.")
                .price(2500, DEFAULT_CURRENCY).effect("point", "dust").colors(RAINBOW)
                .set("size", 1.2).set("count", 3).set("spread", 0.12);
        seeds.add("soul-trail", "trail", "rare", "soul_torch")
                .name("Soul trail", "Seelenspur")
                .about("Blue soul flames, cold as the night.", "Blaue Seelenflammen, kalt wie die Nacht.")
                .price(25, "gems").effect("point", "soul_fire_flame").set("count", 2).set("spread", 0.08)
                .set("speed", 0.01);
        seeds.add("cherry-trail", "trail", "epic", "cherry_sapling")
                .name("Cherry blossom", "Kirschblüten")
                .about("Petals drift down behind you.", "Blütenblätter schweben hinter dir zu Boden.")
                .price(4000, DEFAULT_CURRENCY).effect("point", "cherry_leaves").set("count", 2)
                .set("spread", 0.35).set("height", 1.2);
        // No price is set: nobody can buy this entry, it comes only from rewards, a permission or
        // a command.
        seeds.add("streak-flame", "trail", "epic", "fire_charge")
                .name("Streak flame", "Serienflamme")
                .about("Only for 30 daily rewards in a row.", "Nur für 30 Tagesbelohnungen am Stück.")
                .effect("point", "small_flame").set("count", 3).set("spread", 0.15).set("speed", 0.01);

        // Particle auras around the whole body.
        seeds.add("ring-aura", "aura", "common", "prismarine_shard")
                .name("Prismarine ring", "Prismarinring")
                .about("A calm ring of light at your feet.", "Ein ruhiger Lichtring um deine Füße.")
                .price(750, DEFAULT_CURRENCY).effect("ring", "dust").colors(List.of("#22D3EE", "#2DD4BF"))
                .set("size", 0.9);
        seeds.add("snow-cloud", "aura", "uncommon", "snowball")
                .name("Snow cloud", "Schneewolke")
                .about("Your own little snowfall.", "Dein eigener kleiner Schneefall.")
                .price(1500, DEFAULT_CURRENCY).effect("ring", "snowflake").set("radius", 0.5)
                .set("height", 2.3).set("points", 8).set("spread", 0.15);
        seeds.add("light-spiral", "aura", "rare", "end_rod")
                .name("Light spiral", "Lichtspirale")
                .about("Rods of light circle up around you.", "Lichtstäbe kreisen um dich nach oben.")
                .price(3000, DEFAULT_CURRENCY).effect("spiral", "end_rod");
        seeds.add("spark-orbit", "aura", "epic", "glow_berries")
                .name("Spark orbit", "Funkenbahn")
                .about("Three bright sparks circle around you.", "Drei helle Funken kreisen um dich.")
                .price(40, "gems").effect("orbit", "dust").colors(List.of("#FDE68A", "#F472B6", "#22D3EE"))
                .set("size", 1.4);
        seeds.add("angel-wings", "aura", "legendary", "feather")
                .name("Angel wings", "Engelsflügel")
                .about("Soft white wings with a golden rim.", "Weiche weiße Flügel mit goldenem Rand.")
                .price(80, "gems").effect("wings", "dust").colors(List.of("#FDE68A", "#FFFFFF"))
                .set("size", 0.9);
        seeds.add("ember-wings", "aura", "legendary", "magma_cream")
                .name("Ember wings", "Glutflügel")
                .about("Dark wings that glow like embers.", "Dunkle Flügel, die wie Glut leuchten.")
                .price(80, "gems").effect("wings", "dust").colors(List.of("#F97316", "#7F1D1D"))
                .set("size", 0.9);
        // A permission and no price: players with the permission own it for free and nobody can
        // buy it.
        seeds.add("vip-halo", "aura", "epic", "gold_nugget")
                .name("VIP halo", "VIP-Heiligenschein")
                .about("A golden halo for everyone who supports us.",
                        "Ein goldener Heiligenschein für alle, die uns unterstützen.")
                .permission("torvaren.cosmetics.vip").effect("halo", "dust").colors(List.of("#FBBF24"))
                .set("size", 0.8);
        seeds.add("team-wings", "aura", "legendary", "prismarine_crystals")
                .name("Team wings", "Team-Flügel")
                .about("Wings in the brand colours, only for the team.",
                        "Flügel in den Markenfarben, nur fürs Team.")
                .permission("torvaren.cosmetics.team").effect("wings", "dust").colors(List.of("#22D3EE", "#2DD4BF"))
                .set("size", 0.9);

        // Hats on the head.
        seeds.add("pumpkin-head", "hat", "common", "")
                .name("Pumpkin head", "Kürbiskopf")
                .about("Glows a little, scares a little.", "Leuchtet ein bisschen, erschreckt ein bisschen.")
                .price(600, DEFAULT_CURRENCY).set("item", "jack_o_lantern");
        // Hats pass an empty icon, so no icon key is written; set("item") lands on the entry
        // itself because no effect was started.
        seeds.add("astronaut", "hat", "uncommon", "")
                .name("Astronaut helmet", "Astronautenhelm")
                .about("Ready for space.", "Bereit fürs All.")
                .price(1500, DEFAULT_CURRENCY).set("item", "glass");
        seeds.add("tnt-head", "hat", "rare", "")
                .name("TNT head", "TNT-Kopf")
                .about("Please do not light.", "Bitte nicht anzünden.")
                .price(3000, DEFAULT_CURRENCY).set("item", "tnt");
        seeds.add("birthday-cake", "hat", "rare", "")
                .name("Birthday cake", "Geburtstagstorte")
                .about("Every day is a party.", "Jeder Tag ist eine Party.")
                .price(20, "gems").set("item", "cake");
        // Written under texture, which hat() reads before item, so this hat is a head with the
        // given texture.
        seeds.add("germany-fan", "hat", "epic", "")
                .name("Germany fan", "Deutschland-Fan")
                .about("Black, red and gold for match days.", "Schwarz, Rot und Gold für Spieltage.")
                .price(30, "gems").set("texture", GERMANY_TEXTURE);
        // Permission only and no price, like vip-halo; the item is the look of the hat itself.
        seeds.add("vip-crown", "hat", "legendary", "")
                .name("VIP crown", "VIP-Krone")
                .about("Gold for everyone who supports us.", "Gold für alle, die uns unterstützen.")
                .permission("torvaren.cosmetics.vip").set("item", "golden_helmet");

        // Arrow trails.
        seeds.add("spark-arrows", "projectile-trail", "uncommon", "arrow")
                .name("Spark arrows", "Funkenpfeile")
                .about("Sparks follow your arrows and snowballs.",
                        "Funken folgen deinen Pfeilen und Schneebällen.")
                .price(1200, DEFAULT_CURRENCY).effect("point", "electric_spark").set("count", 2)
                .set("spread", 0.05);

        // Kill effects.
        seeds.add("heart-burst", "kill-effect", "uncommon", "pink_dye")
                .name("Heart burst", "Herzexplosion")
                .about("A heart where your opponent stood.", "Ein Herz, wo dein Gegner stand.")
                .price(1500, DEFAULT_CURRENCY).effect("heart", "dust").colors(List.of("#F43F5E"))
                .set("size", 1.1).set("sound", "block.amethyst_block.chime");
        seeds.add("firework-kill", "kill-effect", "rare", "firework_rocket")
                .name("Firework", "Feuerwerk")
                .about("A colourful bang for every knockout.", "Ein bunter Knall für jeden K.o.")
                .price(20, "gems").effect("burst", "firework").set("speed", 0.02)
                .set("sound", "entity.firework_rocket.blast");

        // Win effects.
        seeds.add("golden-pillar", "win-effect", "epic", "totem_of_undying")
                .name("Golden pillar", "Goldene Säule")
                .about("A column of light for every win.", "Eine Lichtsäule für jeden Sieg.")
                .price(50, "gems").effect("pillar", "totem_of_undying").set("count", 2)
                .set("spread", 0.1).set("sound", "ui.toast.challenge_complete");

        // --- second wave: defaults an earlier release did not know yet ----------------------
        seeds.since(2);

        // First entry of version 2: since is now 2, so these are written for a fresh file and for
        // a file at catalogue-version 1, but only where the id is not present yet.
        seeds.add("frost-halo", "aura", "uncommon", "blue_ice")
                .name("Frost halo", "Frostkranz")
                .about("A ring of snowflakes above your head.",
                        "Ein Ring aus Schneeflocken über deinem Kopf.")
                .price(1600, DEFAULT_CURRENCY).effect("halo", "snowflake").set("radius", 0.4)
                .set("points", 10).set("spread", 0.02);
        seeds.add("heart-circle", "aura", "rare", "pink_tulip")
                .name("Heart circle", "Herzkreis")
                .about("Hearts circle around you.", "Herzen kreisen um dich herum.")
                .price(2200, DEFAULT_CURRENCY).effect("ring", "heart").set("radius", 0.9)
                .set("height", 0.9).set("points", 8).set("spin", 0.04);
        seeds.add("rain-cloud", "aura", "rare", "white_wool")
                .name("Rain cloud", "Regenwolke")
                .about("Your own little cloud, rain included.", "Deine eigene kleine Wolke, Regen inklusive.")
                .price(25, "gems").effect("rain-cloud", "dust").colors(List.of("#F1F5F9", "#38BDF8"))
                .set("size", 1.3).set("points", 12);
        seeds.add("ender-rings", "aura", "epic", "ender_eye")
                .name("Ender rings", "Ender-Ringe")
                .about("Two rings of void light orbit around you.",
                        "Zwei Ringe aus Leerenlicht kreisen um dich.")
                .price(4500, DEFAULT_CURRENCY).effect("gyro", "dust").colors(List.of("#A855F7", "#22D3EE"))
                .set("size", 0.8).set("points", 14);
        seeds.add("flame-crown", "aura", "epic", "fire_coral")
                .name("Crown of flames", "Flammenkrone")
                .about("A crown of fire that burns nothing.", "Eine Krone aus Feuer, die nichts verbrennt.")
                .price(45, "gems").effect("crown", "flame").set("radius", 0.3).set("points", 12);

        seeds.add("melon-head", "hat", "common", "")
                .name("Melon head", "Melonenkopf")
                .about("Fresh, round and a little sticky.", "Frisch, rund und ein bisschen klebrig.")
                .price(600, DEFAULT_CURRENCY).set("item", "melon");
        seeds.add("glowstone-head", "hat", "common", "")
                .name("Glowstone head", "Leuchtsteinkopf")
                .about("Bright ideas, literally.", "Ein heller Kopf, ganz wörtlich.")
                .price(700, DEFAULT_CURRENCY).set("item", "glowstone");
        seeds.add("sea-lantern", "hat", "uncommon", "")
                .name("Sea lantern", "Seelaterne")
                .about("Glows like the ocean at night.", "Leuchtet wie das Meer bei Nacht.")
                .price(1200, DEFAULT_CURRENCY).set("item", "sea_lantern");
        seeds.add("slime-head", "hat", "uncommon", "")
                .name("Slime head", "Schleimkopf")
                .about("Wobbly, green and proud of it.", "Wabbelig, grün und stolz darauf.")
                .price(1400, DEFAULT_CURRENCY).set("item", "slime_block");
        seeds.add("honey-head", "hat", "uncommon", "")
                .name("Honey head", "Honigkopf")
                .about("Sweet as can be.", "Zuckersüß von oben bis unten.")
                .price(1400, DEFAULT_CURRENCY).set("item", "honey_block");
        seeds.add("ice-cube", "hat", "rare", "")
                .name("Ice cube", "Eiswürfel")
                .about("Keeps a cool head in every round.", "Behält in jeder Runde einen kühlen Kopf.")
                .price(2000, DEFAULT_CURRENCY).set("item", "packed_ice");
        seeds.add("tinted-visor", "hat", "rare", "")
                .name("Tinted visor", "Getöntes Visier")
                .about("Nobody sees where you are looking.", "Niemand sieht, wohin du schaust.")
                .price(15, "gems").set("item", "tinted_glass");
        seeds.add("jukebox-head", "hat", "rare", "")
                .name("DJ booth", "DJ-Pult")
                .about("The party is wherever you are.", "Die Party ist dort, wo du bist.")
                .price(2500, DEFAULT_CURRENCY).set("item", "jukebox");
        // No price, so this hat is not for sale and comes only from rewards, a permission or a
        // command.
        seeds.add("soul-lantern", "hat", "rare", "")
                .name("Soul lantern", "Seelenlaterne")
                .about("A blue light that only rewards bring.", "Ein blaues Licht, das nur Belohnungen bringen.")
                .set("item", "soul_lantern");
        seeds.add("amethyst-crown", "hat", "epic", "")
                .name("Amethyst crown", "Amethystkrone")
                .about("Crystals that grew right on your head.", "Kristalle, die direkt auf deinem Kopf wuchsen.")
                .price(5000, DEFAULT_CURRENCY).set("item", "amethyst_cluster");
        seeds.add("wither-skull", "hat", "epic", "")
                .name("Wither skull", "Witherschädel")
                .about("Dark, rare and a little spooky.", "Dunkel, selten und ein bisschen gruselig.")
                .price(40, "gems").set("item", "wither_skeleton_skull");
        // Like soul-lantern, no price is written, so the entry reads as not for sale.
        seeds.add("blossom-crown", "hat", "epic", "")
                .name("Blossom crown", "Blütenkrone")
                .about("A blooming bush for the most loyal players.",
                        "Ein blühender Busch für die treuesten Spieler.")
                .set("item", "flowering_azalea");
        seeds.add("dragon-head", "hat", "legendary", "")
                .name("Dragon head", "Drachenkopf")
                .about("Its jaw moves while you walk.", "Sein Kiefer bewegt sich, während du läufst.")
                .price(90, "gems").set("item", "dragon_head");
        // Permission only, so players with it own the hat for free and it cannot be bought.
        seeds.add("team-beacon", "hat", "legendary", "")
                .name("Team beacon", "Team-Leuchtfeuer")
                .about("A beacon for the team, so everyone finds you.",
                        "Ein Leuchtfeuer fürs Team, damit dich alle finden.")
                .permission("torvaren.cosmetics.team").set("item", "beacon");

        seeds.add("smoke-arrows", "projectile-trail", "common", "campfire")
                .name("Smoke trail", "Rauchspur")
                .about("A grey plume marks every shot.", "Eine graue Rauchfahne markiert jeden Schuss.")
                .price(500, DEFAULT_CURRENCY).effect("point", "large_smoke").set("spread", 0.02);
        seeds.add("drip-arrows", "projectile-trail", "common", "water_bucket")
                .name("Water drops", "Wassertropfen")
                .about("Your shots drip as if they came out of the sea.",
                        "Deine Schüsse tropfen, als kämen sie gerade aus dem Meer.")
                .price(500, DEFAULT_CURRENCY).effect("point", "falling_water").set("count", 2).set("spread", 0.05);
        seeds.add("flame-arrows", "projectile-trail", "common", "flint_and_steel")
                .name("Flame arrows", "Flammenpfeile")
                .about("Your arrows burn bright without setting anything alight.",
                        "Deine Pfeile brennen hell, ohne etwas anzuzünden.")
                .price(600, DEFAULT_CURRENCY).effect("point", "flame").set("count", 2).set("spread", 0.03)
                .set("speed", 0.01);
        seeds.add("snow-arrows", "projectile-trail", "common", "snowball")
                .name("Snow arrows", "Schneepfeile")
                .about("Snowflakes drift behind your shots.", "Schneeflocken wehen hinter deinen Schüssen her.")
                .price(600, DEFAULT_CURRENCY).effect("point", "snowflake").set("count", 2).set("spread", 0.05);
        seeds.add("crit-arrows", "projectile-trail", "uncommon", "glowstone_dust")
                .name("Crit stars", "Kritische Sterne")
                .about("Sparkling stars like a perfect hit.", "Funkelnde Sterne wie bei einem perfekten Treffer.")
                .price(900, DEFAULT_CURRENCY).effect("point", "crit").set("count", 3).set("spread", 0.05);
        seeds.add("heart-arrows", "projectile-trail", "uncommon", "poppy")
                .name("Love arrows", "Liebespfeile")
                .about("Hearts follow every shot.", "Herzen folgen jedem Schuss.")
                .price(1000, DEFAULT_CURRENCY).effect("point", "heart");
        seeds.add("note-arrows", "projectile-trail", "uncommon", "music_disc_cat")
                .name("Melody arrows", "Melodiepfeile")
                .about("Every shot plays a little tune in colour.", "Jeder Schuss spielt eine kleine Melodie in Farbe.")
                .price(1000, DEFAULT_CURRENCY).effect("point", "note");
        seeds.add("ender-arrows", "projectile-trail", "uncommon", "ender_pearl")
                .name("Ender trail", "Enderspur")
                .about("Purple portal dust swirls around your shots.",
                        "Violetter Portalstaub wirbelt um deine Schüsse.")
                .price(1200, DEFAULT_CURRENCY).effect("point", "portal").set("count", 3).set("spread", 0.1);
        seeds.add("glyph-arrows", "projectile-trail", "rare", "enchanting_table")
                .name("Glyph trail", "Glyphenspur")
                .about("Glyphs from the enchanting table chase your shots.",
                        "Zeichen vom Zaubertisch jagen deinen Schüssen nach.")
                .price(2000, DEFAULT_CURRENCY).effect("point", "enchant").set("count", 5)
                .set("spread", 0.2).set("speed", 0.4);
        seeds.add("rainbow-arrows", "projectile-trail", "rare", "amethyst_shard")
                .name("Rainbow arrows", "Regenbogenpfeile")
                .about("A streak through every colour of the rainbow.",
                        "Ein Streifen durch alle Farben des Regenbogens.")
                .price(2500, DEFAULT_CURRENCY).effect("point", "dust").colors(RAINBOW).set("count", 2).set("spread", 0.03);
        seeds.add("soul-arrows", "projectile-trail", "rare", "soul_campfire")
                .name("Soul arrows", "Seelenpfeile")
                .about("Blue soul fire marks the path of every shot.",
                        "Blaues Seelenfeuer zeichnet die Bahn jedes Schusses.")
                .price(20, "gems").effect("point", "soul_fire_flame").set("count", 2).set("spread", 0.03)
                .set("speed", 0.01);
        seeds.add("cherry-arrows", "projectile-trail", "epic", "cherry_leaves")
                .name("Cherry arrows", "Kirschblütenpfeile")
                .about("Pink petals flutter after every shot.", "Rosa Blüten flattern jedem Schuss hinterher.")
                .price(3500, DEFAULT_CURRENCY).effect("point", "cherry_leaves").set("count", 2).set("spread", 0.15);
        seeds.add("totem-arrows", "projectile-trail", "epic", "totem_of_undying")
                .name("Totem sparkle", "Totemfunkeln")
                .about("Green and gold sparks of a saved life.", "Grüne und goldene Funken eines geretteten Lebens.")
                .price(30, "gems").effect("point", "totem_of_undying").set("count", 3).set("spread", 0.05)
                .set("speed", 0.1);
        // spin, points, radius and height all land under effect because effect() ran first in the
        // chain.
        seeds.add("comet-arrows", "projectile-trail", "legendary", "end_rod")
                .name("Comet tail", "Kometenschweif")
                .about("A ring of starlight spins around your shots.",
                        "Ein Ring aus Sternenlicht dreht sich um deine Schüsse.")
                .price(60, "gems").effect("ring", "end_rod").set("radius", 0.25).set("height", -0.1)
                .set("points", 6).set("spin", 0.4);

        // duration is in ticks: 18 ticks are 0.9 seconds at 20 ticks per second.
        seeds.add("rainbow-ring", "kill-effect", "common", "lime_dye")
                .name("Rainbow ring", "Regenbogenring")
                .about("A ring of colour rolls out from your opponent.",
                        "Ein Farbring rollt von deinem Gegner aus.")
                .price(800, DEFAULT_CURRENCY).effect("wave", "dust").colors(RAINBOW)
                .set("size", 1.3).set("radius", 1.8).set("duration", 18)
                .set("sound", "block.amethyst_block.chime");
        seeds.add("explosion-kill", "kill-effect", "uncommon", "gunpowder")
                .name("Kaboom", "Kawumm")
                .about("A loud bang without a scratch on the map.",
                        "Ein lauter Knall ohne einen Kratzer an der Map.")
                .price(1000, DEFAULT_CURRENCY).effect("point", "explosion").set("count", 3).set("spread", 0.4)
                .set("height", 0.8).set("sound", "entity.generic.explode");
        // variant names the block used by the block particle; it is written under effect like the
        // other keys after effect().
        seeds.add("blood-burst", "kill-effect", "uncommon", "redstone_block")
                .name("Blood burst", "Blutspritzer")
                .about("A splash of red where your opponent fell.",
                        "Ein roter Spritzer, wo dein Gegner fiel.")
                .price(1200, DEFAULT_CURRENCY).effect("burst", "block").set("variant", "redstone_block")
                .set("radius", 0.6).set("points", 24).set("count", 3).set("spread", 0.1)
                .set("sound", "entity.slime.squish");
        seeds.add("soul-rise", "kill-effect", "uncommon", "soul_sand")
                .name("Soul rise", "Seelenflug")
                .about("The soul of your opponent spirals up into the sky.",
                        "Die Seele deines Gegners steigt in Spiralen zum Himmel.")
                .price(1500, DEFAULT_CURRENCY).effect("pillar", "soul").set("radius", 0.35)
                .set("duration", 30).set("sound", "particle.soul_escape");
        seeds.add("ice-shatter", "kill-effect", "rare", "packed_ice")
                .name("Ice shatter", "Eissplitter")
                .about("Your opponent shatters like thin ice.", "Dein Gegner zerspringt wie dünnes Eis.")
                .price(2200, DEFAULT_CURRENCY).effect("burst", "block").set("variant", "packed_ice")
                .set("radius", 0.8).set("points", 30).set("count", 2).set("spread", 0.1)
                .set("speed", 0.1).set("sound", "block.glass.break");
        seeds.add("flame-pillar", "kill-effect", "rare", "blaze_rod")
                .name("Flame pillar", "Flammensäule")
                .about("A spiral of fire rises and nothing catches fire.",
                        "Eine Feuerspirale steigt auf und nichts fängt Feuer.")
                .price(2500, DEFAULT_CURRENCY).effect("pillar", "flame").set("radius", 0.5)
                .set("speed", 0.01).set("duration", 30).set("sound", "item.firecharge.use");
        seeds.add("ghost-rise", "kill-effect", "rare", "phantom_membrane")
                .name("Ghost", "Geist")
                .about("A little ghost leaves the body and floats away.",
                        "Ein kleiner Geist verlässt den Körper und schwebt davon.")
                .price(2800, DEFAULT_CURRENCY).effect("ghost", "dust").colors(List.of("#F8FAFC", "#1E293B"))
                .set("size", 0.8).set("duration", 50).set("sound", "entity.vex.ambient");
        // kind and variant go under effect through set(); the particle is still written because
        // particles() drops an effect without one, even when kind is fountain.
        seeds.add("cookie-fountain", "kill-effect", "rare", "cookie")
                .name("Cookie fountain", "Keksfontäne")
                .about("Cookies rain down and nobody can pick them up.",
                        "Kekse regnen herab und niemand kann sie aufheben.")
                .price(3000, DEFAULT_CURRENCY).effect("point", "happy_villager").set("kind", "fountain")
                .set("variant", "cookie").set("points", 20).set("spread", 0.3).set("duration", 50)
                .set("sound", "entity.player.burp");
        seeds.add("lightning-kill", "kill-effect", "rare", "lightning_rod")
                .name("Lightning strike", "Blitzschlag")
                .about("A bolt from the sky, only for show.", "Ein Blitz vom Himmel, nur zur Show.")
                .price(25, "gems").effect("burst", "electric_spark").set("kind", "lightning")
                .set("radius", 0.7).set("count", 2).set("spread", 0.1).set("duration", 12);
        seeds.add("tombstone", "kill-effect", "epic", "chiseled_stone_bricks")
                .name("Tombstone", "Grabstein")
                .about("A gravestone rises for a moment and sinks back.",
                        "Ein Grabstein erhebt sich kurz und versinkt wieder.")
                .price(4000, DEFAULT_CURRENCY).effect("ring", "soul").set("kind", "tombstone")
                .set("variant", "chiseled_stone_bricks").set("radius", 0.6).set("points", 8)
                .set("duration", 70).set("sound", "block.bell.use");
        // Shape "none" with kind firework: a particle is written anyway, since particles()
        // requires one for every effect entry.
        seeds.add("firework-star", "kill-effect", "epic", "firework_star")
                .name("Star burst", "Sternenregen")
                .about("A golden firework star where your opponent fell.",
                        "Ein goldener Feuerwerksstern, wo dein Gegner fiel.")
                .price(30, "gems").effect("none", "firework").set("kind", "firework").set("variant", "star")
                .colors(List.of("#FBBF24", "#FFFFFF")).set("duration", 6);
        seeds.add("squid-launch", "kill-effect", "epic", "ink_sac")
                .name("Squid launch", "Tintenfisch-Rakete")
                .about("A squid rockets into the sky and pops into ink.",
                        "Ein Tintenfisch schießt in den Himmel und platzt zu Tinte.")
                .price(35, "gems").effect("burst", "squid_ink").set("kind", "squid")
                .set("radius", 0.8).set("points", 30).set("count", 2).set("spread", 0.1)
                .set("duration", 30).set("sound", "entity.firework_rocket.launch");
        seeds.add("gold-fountain", "kill-effect", "legendary", "gold_ingot")
                .name("Gold fountain", "Goldfontäne")
                .about("A fountain of gold bars, only to look at.",
                        "Eine Fontäne aus Goldbarren, nur zum Anschauen.")
                .price(60, "gems").effect("point", "dust").colors(List.of("#FBBF24")).set("kind", "fountain")
                .set("variant", "gold_ingot").set("size", 0.8).set("count", 3).set("spread", 0.3)
                .set("points", 24).set("duration", 60).set("sound", "entity.player.levelup");
        seeds.add("firework-creeper", "kill-effect", "legendary", "creeper_head")
                .name("Creeper firework", "Creeper-Feuerwerk")
                .about("A green creeper face lights up the sky.",
                        "Ein grünes Creeper-Gesicht erleuchtet den Himmel.")
                .price(50, "gems").effect("none", "firework").set("kind", "firework").set("variant", "creeper")
                .colors(List.of("#4ADE80", "#14532D")).set("duration", 6);

        seeds.add("winner-halo", "win-effect", "uncommon", "sunflower")
                .name("Winner's halo", "Siegerglanz")
                .about("A golden halo stays with you after the win.",
                        "Ein goldener Heiligenschein bleibt nach dem Sieg bei dir.")
                .price(2500, DEFAULT_CURRENCY).effect("halo", "dust").colors(List.of("#FDE68A", "#FBBF24"))
                .set("size", 0.9).set("radius", 0.4).set("points", 14).set("duration", 100)
                .set("sound", "block.beacon.activate");
        seeds.add("confetti-rain", "win-effect", "rare", "paper")
                .name("Confetti rain", "Konfettiregen")
                .about("Colourful confetti falls all around you.", "Buntes Konfetti fällt rund um dich herab.")
                .price(4500, DEFAULT_CURRENCY).effect("rain", "dust").colors(RAINBOW).set("size", 1.2)
                .set("radius", 3.0).set("points", 45).set("duration", 80).set("sound", "entity.player.levelup");
        seeds.add("totem-pop", "win-effect", "rare", "totem_of_undying")
                .name("Totem pop", "Totem-Moment")
                .about("The totem animation, as if you had just been saved.",
                        "Die Totem-Animation, als wärst du gerade gerettet worden.")
                .price(30, "gems").effect("burst", "totem_of_undying").set("kind", "totem")
                .set("radius", 1.0).set("points", 30).set("count", 2).set("spread", 0.2)
                .set("speed", 0.3).set("duration", 20);
        seeds.add("rainbow-rings", "win-effect", "epic", "magenta_glazed_terracotta")
                .name("Rainbow rings", "Regenbogenringe")
                .about("Rings in every colour rise around you.", "Ringe in allen Farben steigen um dich auf.")
                .price(6000, DEFAULT_CURRENCY).effect("rings", "dust").colors(RAINBOW).set("size", 1.2)
                .set("radius", 1.0).set("points", 18).set("duration", 80)
                .set("sound", "block.note_block.chime");
        seeds.add("dragon-breath", "win-effect", "epic", "dragon_breath")
                .name("Dragon breath", "Drachenatem")
                .about("A purple swirl of dragon breath spreads around you.",
                        "Ein violetter Wirbel aus Drachenatem breitet sich um dich aus.")
                .price(50, "gems").effect("swirl", "dragon_breath").set("radius", 2.4).set("points", 36)
                .set("duration", 80).set("sound", "entity.ender_dragon.growl");
        // A sheep kind with shape none; radius and points are written under effect like the
        // particle settings.
        seeds.add("sheep-disco", "win-effect", "epic", "pink_wool")
                .name("Sheep disco", "Schafsdisco")
                .about("Colourful sheep hop around you to the beat.",
                        "Bunte Schafe hüpfen im Takt um dich herum.")
                .price(60, "gems").effect("none", "note").set("kind", "sheep").set("radius", 2.4)
                .set("points", 6).set("duration", 100);
        // colors() comes after effect(), as it must, so the rainbow list is written under the
        // effect node.
        seeds.add("fireworks-show", "win-effect", "legendary", "firework_rocket")
                .name("Fireworks show", "Feuerwerksshow")
                .about("Ten rockets light up the sky above you.",
                        "Zehn Raketen erleuchten den Himmel über dir.")
                .price(100, "gems").effect("none", "firework").set("kind", "fireworks").colors(RAINBOW)
                .set("radius", 3.0).set("points", 10).set("duration", 80);
        seeds.add("meteor-shower", "win-effect", "legendary", "magma_block")
                .name("Meteor shower", "Meteoritenschauer")
                .about("Glowing meteors fall from the sky around you.",
                        "Glühende Meteore fallen rund um dich vom Himmel.")
                .price(90, "gems").effect("meteor", "dust").colors(List.of("#FDBA74", "#DC2626"))
                .set("size", 1.6).set("radius", 3.5).set("points", 6).set("duration", 80)
                .set("sound", "entity.blaze.shoot");
        // Last seed; anything added later belongs after a new since() call, so it is seeded once
        // into files of older catalogue versions.
        seeds.add("lightning-storm", "win-effect", "legendary", "trident")
                .name("Lightning storm", "Gewittersturm")
                .about("Bolts strike all around you, only for show.",
                        "Rund um dich schlagen Blitze ein, nur zur Show.")
                .price(80, "gems").effect("none", "electric_spark").set("kind", "lightning-storm")
                .set("radius", 5.0).set("points", 6).set("count", 2).set("spread", 0.1).set("duration", 70);
    }

    /**
     * Adds catalogue entries, translated into both standard languages. Entries an older version
     * seeded always keep the operator's settings, removed ones are treated as "not wanted".
     */
    private static final class Seeds {

        /**
         * The cosmetics section of the tree; each add() looks up its id directly under it.
         */
        private final ConfigurationNode cosmetics;

        /**
         * The catalogue version the file had already seeded; entries of this version or older are
         * never written into the file.
         */
        private final int after;

        /**
         * Version of the entries being added now; 0 until since() is first called, and 0 is not
         * greater than any after of 0 or more, so an add before since() writes nothing.
         */
        private int since;

        private Seeds(ConfigurationNode cosmetics, int after) {
            this.cosmetics = cosmetics;
            this.after = after;
        }

        /** Entries from here on belong to the version this points at. */
        private void since(int version) {
            // Affects every add() call that follows until the next since().
            this.since = version;
        }

        /**
         * Returns a builder for one entry. The entry in the file is written only when its version
         * is newer than after and its id is absent; otherwise the builder writes into a fresh
         * detached root that is never attached, so the chained calls still run but the file stays
         * untouched and operator edits survive.
         */
        private Seed add(String id, String category, String rarity, String icon)
                throws SerializationException {
            ConfigurationNode target = cosmetics.node(id);
            // target.virtual() is checked per id, so a file entry with the same id as a newer seed
            // keeps the operator's values instead of being merged with the seed.
            ConfigurationNode node = since > after && target.virtual()
                    ? target : CommentedConfigurationNode.root();
            // category is written first, so every seeded entry has it, the one key cosmetic()
            // cannot do without.
            node.node("category").set(category);
            return new Seed(node).rarity(rarity, icon);
        }
    }

    private static final class Seed {

        /**
         * Either the entry in the file or a detached node, as Seeds.add decided.
         */
        private final ConfigurationNode node;

        /**
         * Null until effect() runs; colors() needs it set, and set() uses it to decide whether a
         * key goes on the entry or under effect.
         */
        private ConfigurationNode effect;

        private Seed(ConfigurationNode node) {
            this.node = node;
        }

        /**
         * Called by Seeds.add right after category, so rarity is always written.
         */
        private Seed rarity(String rarity, String icon) throws SerializationException {
            node.node("rarity").set(rarity);
            // Hats pass an empty icon and get no icon key.
            if (!icon.isEmpty()) {
                node.node("icon").set(icon);
            }
            return this;
        }

        /**
         * name becomes a map with the language codes en and de, the one-text-per-language form.
         */
        private Seed name(String english, String german) throws SerializationException {
            node.node("name", "en").set(english);
            node.node("name", "de").set(german);
            return this;
        }

        /**
         * description uses the same en and de layout as name.
         */
        private Seed about(String english, String german) throws SerializationException {
            node.node("description", "en").set(english);
            node.node("description", "de").set(german);
            return this;
        }

        /**
         * Both keys are always written together, so every seeded price names its currency
         * explicitly.
         */
        private Seed price(long amount, String currency) throws SerializationException {
            node.node("price").set(amount);
            node.node("currency").set(currency);
            return this;
        }

        /**
         * Seeds that use this set no price, so the permission is their only way to be owned
         * besides rewards and commands.
         */
        private Seed permission(String permission) throws SerializationException {
            node.node("permission").set(permission);
            return this;
        }

        /**
         * Starts the effect sub-node; every later set() except item and texture lands under it.
         */
        private Seed effect(String shape, String particle) throws SerializationException {
            effect = node.node("effect");
            effect.node("particle").set(particle);
            effect.node("shape").set(shape);
            return this;
        }

        /**
         * Must follow effect(), since the list is written under the effect node.
         */
        private Seed colors(List<String> colors) throws SerializationException {
            effect.node("colors").setList(String.class, colors);
            return this;
        }

        /** Once an effect is set, everything except the hat fields belongs under {@code effect}. */
        private Seed set(String key, Object value) throws SerializationException {
            (effect == null || "item".equals(key) || "texture".equals(key) ? node : effect)
                    .node(key).set(value);
            // Returning this lets each seed be one chain of calls.
            return this;
        }
    }

    // --- helpers ---------------------------------------------------------------------------

    /** Text list: a list as in {@code [lobby, event]}, a single text allowed. */
    private static List<String> strings(ConfigurationNode node) {
        // An absent or empty node gives no entries.
        if (node.virtual() || node.empty()) {
            return List.of();
        }
        // A single text counts as a one-entry list: "lobby" gives [lobby], a blank text gives [].
        if (!node.isList()) {
            String single = node.getString();
            return single == null || single.isBlank() ? List.of() : List.of(single.strip());
        }
        List<String> values = new ArrayList<>();
        // Blank items are skipped and the rest stripped: [lobby, " ", " event"] gives [lobby,
        // event].
        for (ConfigurationNode child : node.childrenList()) {
            String value = child.getString();
            if (value != null && !value.isBlank()) {
                values.add(value.strip());
            }
        }
        // Returned unmodifiable, like the lists of the record itself.
        return List.copyOf(values);
    }

    /**
     * A fresh in-memory tree with every default and the whole catalogue, never written to disk;
     * defaults() and a file that does not parse both read from it.
     */
    private static CommentedConfigurationNode filled() {
        CommentedConfigurationNode root = CommentedConfigurationNode.root();
        try {
            fillDefaults(root);
        } catch (SerializationException e) {
            // Only built-in values are set here, so a failure is turned into an unchecked error
            // instead of an entry in problems.
            throw new IllegalStateException(e);
        }
        return root;
    }

    /**
     * Writes only into an absent node and reports whether it did; a present value, even one that
     * read will clamp, is left as it is.
     */
    private static boolean setIfAbsent(ConfigurationNode node, Object value) throws SerializationException {
        if (!node.virtual()) {
            return false;
        }
        node.set(value);
        return true;
    }

    private static YamlConfigurationLoader loader(Path file) {
        // Block style with a two-space indent for the YAML that save writes.
        return YamlConfigurationLoader.builder().path(file).nodeStyle(NodeStyle.BLOCK).indent(2).build();
    }
}
