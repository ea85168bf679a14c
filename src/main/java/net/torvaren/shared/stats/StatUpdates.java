/*
 * Applies stat changes to a player's JSON stat document and returns the new JSON with a view of
 * the result. apply decodes the document and updates one all-time key by increment, set or record,
 * then carries the change into the weekly and monthly buckets named by the given ids. mirror
 * copies whole maps of absolute values in and encodes the document only when something was
 * written. Both stamp each written key with now in the matching at map and build the returned
 * PlayerStats with document.view. A null week or month id skips that period.
 */
package net.torvaren.shared.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.torvaren.api.stats.PlayerStats;
import net.torvaren.api.stats.StatChange;
import net.torvaren.api.stats.StatOrder;
import net.torvaren.api.stats.StatPeriod;

public final class StatUpdates {
    /**
     * improved is true only for a RECORD change that set a first value or replaced the old one.
     */
    public record Applied(
            String json,
            StatChange change,
            PlayerStats stats,
            boolean improved
    ) {
    }

    public record Mirrored(
            String json,
            List<StatChange> changes,
            PlayerStats stats
    ) {
        public Mirrored {
            changes = List.copyOf(changes);
        }

        /**
         * mirror leaves json null when nothing was written, so a caller can skip storing.
         */
        public boolean changed() {
            return json != null;
        }
    }

    private StatUpdates() {
        throw new AssertionError();
    }

    public static Applied apply(
            String json,
            UUID player,
            String name,
            String key,
            StatChange.Type type,
            long amount,
            StatOrder order,
            String weekId,
            String monthId,
            long now
    ) {
        StatDocument document = StatDocument.decode(json, player);
        if (name != null && !name.isBlank()) document.name = name;
        StatDocument.Bucket week = weekId == null ? null : document.bucket(StatPeriod.WEEKLY, weekId);
        StatDocument.Bucket month = monthId == null ? null : document.bucket(StatPeriod.MONTHLY, monthId);
        boolean known = document.all.containsKey(key);
        long previous = document.all.getOrDefault(key, 0L);
        // A RECORD keeps the previous value unless the key is new or order.better says amount
        // beats it. INCREMENT saturates at the long limits instead of wrapping.
        long value = switch (type) {
            case INCREMENT -> add(previous, amount);
            case SET -> amount;
            case RECORD -> known && !order.better(amount, previous) ? previous : amount;
        };
        boolean improved = type == StatChange.Type.RECORD && (!known || value != previous);
        // Writing only on change keeps the timestamp in at from moving when the same value is sent
        // again. A new key is always written, even with value zero.
        if (value != previous || !known) {
            document.all.put(key, value);
            document.at.put(key, now);
        }
        // SET passes this delta into the period buckets, so setting all-time from 10 to 15 adds 5
        // to the weekly value.
        long delta = subtract(value, previous);
        long weekly = week == null ? 0L : period(week, key, type, amount, delta, order, now);
        long monthly = month == null ? 0L : period(month, key, type, amount, delta, order, now);
        StatChange change = new StatChange(player, key, type, previous, value, weekly, monthly);
        PlayerStats stats = document.view(player, weekId == null ? "" : weekId, monthId == null ? "" : monthId);
        return new Applied(document.encode(), change, stats, improved);
    }

    public static Mirrored mirror(
            String json,
            UUID player,
            String name,
            Map<String, Long> all,
            Map<String, Long> weekly,
            Map<String, Long> monthly,
            String weekId,
            String monthId,
            long now
    ) {
        StatDocument document = StatDocument.decode(json, player);
        StatDocument.Bucket week = weekId == null ? null : document.bucket(StatPeriod.WEEKLY, weekId);
        StatDocument.Bucket month = monthId == null ? null : document.bucket(StatPeriod.MONTHLY, monthId);
        boolean dirty = false;
        List<StatChange> changes = new ArrayList<>();
        for (Map.Entry<String, Long> entry : all.entrySet()) {
            String key = entry.getKey();
            long value = entry.getValue();
            boolean known = document.all.containsKey(key);
            long previous = document.all.getOrDefault(key, 0L);
            boolean changed = !known || previous != value;
            if (changed) {
                document.all.put(key, value);
                document.at.put(key, now);
                dirty = true;
            }
            // A key new to the document gives delta zero, so a period with no given value is not
            // seeded with the whole all-time total.
            long delta = known ? subtract(value, previous) : 0L;
            dirty |= mirrorPeriod(week, key, weekly, delta, now);
            dirty |= mirrorPeriod(month, key, monthly, delta, now);
            if (changed) {
                changes.add(new StatChange(
                        player,
                        key,
                        StatChange.Type.SET,
                        previous,
                        value,
                        week == null ? 0L : week.values.getOrDefault(key, 0L),
                        month == null ? 0L : month.values.getOrDefault(key, 0L)
                ));
            }
        }
        // Period values whose key is absent from all are written here as given, because the loop
        // above only visits all-time keys.
        dirty |= absolute(week, weekly, all, now);
        dirty |= absolute(month, monthly, all, now);
        // The name is updated only when something else was written, so a name alone never makes
        // the document dirty.
        if (dirty && name != null && !name.isBlank()) document.name = name;
        PlayerStats stats = document.view(player, weekId == null ? "" : weekId, monthId == null ? "" : monthId);
        return new Mirrored(dirty ? document.encode() : null, changes, stats);
    }

    public static PlayerStats read(String json, UUID player, String weekId, String monthId) {
        return StatDocument.decode(json, player).view(player, weekId, monthId);
    }

    private static long period(
            StatDocument.Bucket bucket,
            String key,
            StatChange.Type type,
            long amount,
            long delta,
            StatOrder order,
            long now
    ) {
        Map<String, Long> values = bucket.values;
        boolean known = values.containsKey(key);
        long previous = values.getOrDefault(key, 0L);
        long value = switch (type) {
            case INCREMENT -> add(previous, amount);
            case SET -> add(previous, delta);
            case RECORD -> known && !order.better(amount, previous) ? previous : amount;
        };
        // An unchanged SET on a known key returns early, so the period timestamp stays put.
        if (type == StatChange.Type.SET && delta == 0L && known) return previous;
        if (value != previous || !known) {
            values.put(key, value);
            bucket.at.put(key, now);
        }
        return value;
    }

    /**
     * A given period value wins over delta. Without one, the bucket moves by delta: all-time going
     * from 10 to 12 with a stored weekly value of 3 gives a weekly value of 5.
     */
    private static boolean mirrorPeriod(StatDocument.Bucket bucket, String key, Map<String, Long> given, long delta, long now) {
        if (bucket == null) return false;
        Long wanted = given.get(key);
        if (wanted != null) return put(bucket, key, wanted, now);
        if (delta == 0L) return false;
        return put(bucket, key, add(bucket.values.getOrDefault(key, 0L), delta), now);
    }

    private static boolean absolute(StatDocument.Bucket bucket, Map<String, Long> given, Map<String, Long> all, long now) {
        if (bucket == null) return false;
        boolean dirty = false;
        for (Map.Entry<String, Long> entry : given.entrySet()) {
            if (all.containsKey(entry.getKey())) continue;
            dirty |= put(bucket, entry.getKey(), entry.getValue(), now);
        }
        return dirty;
    }

    /**
     * Returns whether anything was written; an equal stored value keeps its old timestamp.
     */
    private static boolean put(StatDocument.Bucket bucket, String key, long value, long now) {
        Long current = bucket.values.get(key);
        if (current != null && current == value) return false;
        bucket.values.put(key, value);
        bucket.at.put(key, now);
        return true;
    }

    /**
     * On overflow the result clamps toward the sign of second, so Long.MAX_VALUE plus 1 stays
     * Long.MAX_VALUE.
     */
    static long add(long first, long second) {
        try {
            return Math.addExact(first, second);
        } catch (ArithmeticException e) {
            return second > 0L ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
    }

    /**
     * On overflow the result clamps by which operand is larger, so Long.MIN_VALUE minus 1 gives
     * Long.MIN_VALUE.
     */
    private static long subtract(long first, long second) {
        try {
            return Math.subtractExact(first, second);
        } catch (ArithmeticException e) {
            return first > second ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
    }
}
