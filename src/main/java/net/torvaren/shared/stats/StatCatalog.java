/*
 * Encodes stat definitions and game configs into flat JSON documents of one shared Entry shape,
 * and decodes a listing of such documents back into two id-keyed maps. Each encoder fills only the
 * fields of its kind, and Gson leaves null fields out by default. As a result, a game document
 * carries no format or inStats, and a stat document carries no icon or position. Decoding fills
 * absent fields with fixed defaults and drops any document it cannot read, so one bad entry never
 * blocks the rest.
 */
package net.torvaren.shared.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.torvaren.api.admin.NoticeText;
import net.torvaren.api.stats.StatDefinition;
import net.torvaren.api.stats.StatFormat;
import net.torvaren.api.stats.StatGame;
import net.torvaren.api.stats.StatOrder;

/**
 * Codec for the shared {@code stat-catalog} collection: one JSON
 * document per stat definition and per game config, self-identifying
 * by a {@code kind} field.
 *
 * <p>Document layout:
 * <ul>
 *   <li>{@code kind}: {@code stat} or {@code game}.</li>
 *   <li>{@code id}: stat key or game id.</li>
 *   <li>{@code name}: template per language, or absent.</li>
 *   <li>{@code format}, {@code order}, {@code inStats}, {@code inProfile}:
 *       definitions; a missing value means the default.</li>
 *   <li>{@code icon}, {@code color}, {@code position}, {@code
 *       featured}: game configs.</li>
 * </ul>
 *
 * <p>The decoder skips malformed documents instead of failing.
 */
public final class StatCatalog {

    /** The collection name. */
    public static final String COLLECTION = "stat-catalog";

    /**
     * Written to and compared against the kind field; decode ignores documents of any other kind.
     */
    static final String STAT = "stat";
    static final String GAME = "game";

    /**
     * HTML escaping is off, so characters such as < and & in name templates are written literally
     * rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private StatCatalog() {
        throw new AssertionError();
    }

    /**
     * The decoded catalog: declared stats and game configs, one entry
     * per id.
     *
     * @param definitions stats keyed by key.
     * @param games       game configs keyed by id.
     */
    public record Loaded(Map<String, StatDefinition> definitions, Map<String, StatGame> games) {

        /** The empty catalog. */
        public static final Loaded EMPTY = new Loaded(Map.of(), Map.of());

        /**
         * Canonicalizes the collections: unmodifiable copies keeping
         * insertion order.
         */
        public Loaded {
            definitions = Collections.unmodifiableMap(new LinkedHashMap<>(definitions));
            games = Collections.unmodifiableMap(new LinkedHashMap<>(games));
        }
    }

    /** The stored shape. */
    static final class Entry {

        /**
         * Field names are the JSON keys, so renaming one changes the stored layout and makes
         * existing documents decode with that field absent.
         */
        String kind;
        String id;
        Map<String, String> name;
        String format;
        String order;
        Boolean inStats;
        Boolean inProfile;
        String icon;
        String color;
        Integer position;
        List<String> featured;
    }

    /**
     * The collection id of a definition document.
     *
     * @param definition the definition.
     * @return {@code stat.<key>}.
     */
    public static String id(StatDefinition definition) {
        // Prefixing by kind keeps a stat and a game with the same id from colliding in the one
        // collection.
        return "stat." + definition.key();
    }

    /**
     * The collection id of a game document.
     *
     * @param game the game.
     * @return {@code game.<id>}.
     */
    public static String id(StatGame game) {
        return "game." + game.id();
    }

    /**
     * Renders one stat definition as its catalog document.
     *
     * @param definition the definition.
     * @return the JSON document.
     */
    public static String encode(StatDefinition definition) {
        Entry entry = new Entry();
        entry.kind = STAT;
        entry.id = definition.key();
        // Templates are stored as a plain per-language map.
        entry.name = definition.name().templates();
        entry.format = definition.format().id();
        entry.order = definition.order().id();
        entry.inStats = definition.inStats();
        entry.inProfile = definition.inProfile();
        return GSON.toJson(entry);
    }

    /**
     * Renders one game config as its catalog document.
     *
     * @param game the game config.
     * @return the JSON document.
     */
    public static String encode(StatGame game) {
        Entry entry = new Entry();
        entry.kind = GAME;
        entry.id = game.id();
        entry.name = game.name().templates();
        entry.icon = game.icon();
        entry.color = game.color();
        // The game's sort order goes under position, because order already holds a stat
        // definition's ordering id.
        entry.position = game.order();
        entry.featured = game.featured();
        return GSON.toJson(entry);
    }

    /**
     * Decodes a whole collection listing, skipping malformed or
     * unknown-kind documents.
     *
     * @param documents the raw collection documents.
     * @return the loaded catalog.
     */
    public static Loaded decode(Collection<String> documents) {
        Map<String, StatDefinition> definitions = new LinkedHashMap<>();
        Map<String, StatGame> games = new LinkedHashMap<>();
        for (String json : documents) {
            try {
                // Gson returns null for empty input or a bare JSON null; that case and a missing
                // id are skipped like a parse failure.
                Entry entry = GSON.fromJson(json, Entry.class);
                if (entry == null || entry.id == null) {
                    continue;
                }
                // An absent or empty name map becomes a null name, not an empty NoticeText.
                NoticeText name = entry.name == null || entry.name.isEmpty()
                        ? null : NoticeText.of(entry.name);
                // Stat defaults: an unknown or missing format reads as NUMBER, order as HIGHEST,
                // inStats as true and inProfile as false.
                if (STAT.equals(entry.kind)) {
                    StatDefinition definition = new StatDefinition(
                            entry.id, name,
                            StatFormat.byId(entry.format).orElse(StatFormat.NUMBER),
                            StatOrder.byId(entry.order).orElse(StatOrder.HIGHEST),
                            entry.inStats == null || entry.inStats,
                            entry.inProfile != null && entry.inProfile);
                    // A later document with the same key replaces the earlier value but keeps the
                    // key's first position in the map.
                    definitions.put(definition.key(), definition);
                } else if (GAME.equals(entry.kind)) {
                    // A game without position sorts at 100; icon, color and featured pass through
                    // as stored, possibly null.
                    StatGame game = new StatGame(entry.id, name,
                            entry.icon, entry.color,
                            entry.position == null ? 100 : entry.position, entry.featured);
                    games.put(game.id(), game);
                }
            } catch (RuntimeException ignored) {
                // Malformed documents are skipped.
            }
        }
        // Loaded copies both maps, so the working maps built here are never exposed.
        return new Loaded(definitions, games);
    }
}
