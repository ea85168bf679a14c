/*
 * Maps one player's stored stats through Gson: all-time values and times, plus one weekly and one
 * monthly Bucket, each tagged with its period id. decode always yields a usable document; on
 * blank, malformed or null input it falls back to a fresh one, and it replaces null maps with
 * mutable copies. Readers use values and times, which treat a bucket whose id differs from the
 * current one as empty but leave it in place. Writers use bucket, which swaps such a stale bucket
 * for a fresh one, so old period data disappears only on the first write of a new period.
 */
package net.torvaren.shared.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.torvaren.api.stats.PlayerStats;
import net.torvaren.api.stats.StatPeriod;

/**
 * The stored stats document of one player: all-time values and the
 * current weekly and monthly sections, each with its own time values
 * per stat key.
 *
 * <p>The weekly and monthly sections carry their period id; a section
 * whose id is not the current one is treated as empty and replaced on
 * the next write.
 */
final class StatDocument {

    /**
     * The field names below are the stored JSON keys; renaming one changes the stored format.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Player UUID as a string; it may be null or unparsable, and uuid() maps both cases to null.
     */
    String player;
    String name;
    Map<String, Long> all;
    Map<String, Long> at;
    /**
     * Null when absent from the stored JSON; bucket creates it on the first weekly write.
     */
    Bucket week;
    Bucket month;

    /** One period's section: values from one period id. */
    static final class Bucket {

        /**
         * Period id this bucket was written under; bucket, values and times compare it with the
         * current id.
         */
        String id;
        Map<String, Long> values;
        Map<String, Long> at;

        static Bucket fresh(String id) {
            Bucket bucket = new Bucket();
            bucket.id = id;
            bucket.values = new LinkedHashMap<>();
            bucket.at = new LinkedHashMap<>();
            return bucket;
        }

        /**
         * Replaces null maps with empty ones and copies the rest into mutable LinkedHashMaps, so
         * callers can write into them after decoding.
         */
        Bucket normalized() {
            values = values == null ? new LinkedHashMap<>() : new LinkedHashMap<>(values);
            at = at == null ? new LinkedHashMap<>() : new LinkedHashMap<>(at);
            return this;
        }
    }

    /**
     * The empty default document of a player.
     *
     * @param player the player, or {@code null} when unknown.
     * @param name   the last-seen name.
     * @return the fresh document.
     */
    static StatDocument fresh(UUID player, String name) {
        StatDocument document = new StatDocument();
        // A null player stays null in the document.
        document.player = player == null ? null : player.toString();
        // The name is never null, so encode always writes a name.
        document.name = name == null ? "" : name;
        document.all = new LinkedHashMap<>();
        document.at = new LinkedHashMap<>();
        return document;
    }

    /**
     * Decodes a stored player document; a given key replaces the
     * stored player id.
     *
     * @param json the stored document.
     * @param key  the player id the document is stored under, or {@code null}.
     * @return the decoded document (never {@code null}).
     */
    static StatDocument decode(String json, UUID key) {
        // Blank, malformed and JSON-null input all fall back to the same fresh document under the
        // given key.
        if (json == null || json.isBlank()) {
            return fresh(key, "");
        }
        StatDocument document;
        try {
            document = GSON.fromJson(json, StatDocument.class);
        } catch (JsonParseException malformed) {
            return fresh(key, "");
        }
        if (document == null) {
            return fresh(key, "");
        }
        // The storage key wins over the stored id; the stored id survives only when no key is
        // given.
        document.player = key == null ? document.player : key.toString();
        document.name = document.name == null ? "" : document.name;
        document.all = document.all == null ? new LinkedHashMap<>() : new LinkedHashMap<>(document.all);
        document.at = document.at == null ? new LinkedHashMap<>() : new LinkedHashMap<>(document.at);
        // Absent buckets stay null here and are created only by bucket.
        document.week = document.week == null ? null : document.week.normalized();
        document.month = document.month == null ? null : document.month.normalized();
        return document;
    }

    /**
     * Decodes keeping the stored player id.
     *
     * @param json the stored document.
     * @return the decoded document (never {@code null}).
     */
    static StatDocument decode(String json) {
        return decode(json, null);
    }

    /**
     * Renders the document as JSON.
     *
     * @return the JSON text.
     */
    String encode() {
        // Null fields, such as a missing week bucket, are left out of the JSON.
        return GSON.toJson(this);
    }

    /**
     * The owning player, or {@code null} on a missing or corrupt id.
     *
     * @return the id.
     */
    UUID uuid() {
        // A malformed id yields null instead of an exception.
        try {
            return this.player == null ? null : UUID.fromString(this.player);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The section of a period at the given id; a missing or
     * differently labelled section is replaced by a fresh empty one.
     *
     * @param period the weekly or monthly period.
     * @param id     the current period id.
     * @return the matching section.
     */
    Bucket bucket(StatPeriod period, String id) {
        // Any period other than WEEKLY selects the monthly bucket.
        Bucket current = period == StatPeriod.WEEKLY ? this.week : this.month;
        // When the stored id matches, the live bucket is returned, so writes to its maps land in
        // this document.
        if (current != null && id.equals(current.id)) {
            return current;
        }
        // A stale or missing bucket is replaced, not merged: a weekly bucket from an earlier week
        // is dropped, and the new week starts from empty maps.
        Bucket fresh = Bucket.fresh(id);
        if (period == StatPeriod.WEEKLY) {
            this.week = fresh;
        } else {
            this.month = fresh;
        }
        return fresh;
    }

    /**
     * The values of a period, or an empty immutable map when the stored
     * period id is not the current one.
     *
     * @param period the period.
     * @param id     the current period id.
     * @return the values.
     */
    Map<String, Long> values(StatPeriod period, String id) {
        // ALL_TIME and a current bucket return live mutable maps; only a stale bucket yields the
        // immutable empty map, so writing through the result throws in that case.
        if (period == StatPeriod.ALL_TIME) {
            return this.all;
        }
        Bucket current = period == StatPeriod.WEEKLY ? this.week : this.month;
        // Unlike bucket, this leaves a stale bucket in place; id must be non-null whenever a
        // bucket exists, because equals is called on it.
        return current != null && id.equals(current.id) ? current.values : Map.of();
    }

    /**
     * The time values of a period, using the same stale-period rule as
     * {@link #values(StatPeriod, String)}.
     *
     * @param period the period.
     * @param id     the current period id.
     * @return the time values.
     */
    Map<String, Long> times(StatPeriod period, String id) {
        if (period == StatPeriod.ALL_TIME) {
            return this.at;
        }
        Bucket current = period == StatPeriod.WEEKLY ? this.week : this.month;
        return current != null && id.equals(current.id) ? current.at : Map.of();
    }

    /**
     * The player's values for all three periods.
     *
     * @param uuid           the player.
     * @param currentWeekId  the current week id.
     * @param currentMonthId the current month id.
     * @return the view.
     */
    PlayerStats view(UUID uuid, String currentWeekId, String currentMonthId) {
        // Weekly and monthly go through values, so a stale bucket shows up as an empty map in the
        // view.
        return new PlayerStats(uuid, this.name, this.all,
                values(StatPeriod.WEEKLY, currentWeekId),
                values(StatPeriod.MONTHLY, currentMonthId));
    }
}
