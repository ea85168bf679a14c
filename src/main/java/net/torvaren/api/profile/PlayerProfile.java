/*
 * Mutable in-memory record of one player's identity, timestamps, locale, currency balances, level,
 * XP and free-form settings. Plain fields are guarded by the profile's own monitor, while settings
 * lives in a concurrent map that getSettings hands out directly. setLevel, setProgress and addXp
 * take before and after snapshots under the lock. They then call notifyProgress outside it, so a
 * registered ProgressListener runs without the profile locked.
 */
package net.torvaren.api.profile;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.torvaren.api.economy.Currency;
import net.torvaren.api.level.LevelProgress;
import net.torvaren.api.level.LevelService;

/**
 * The data Torvaren stores about a player.
 *
 * <p>A mutable, in-memory representation.
 */
public final class PlayerProfile {

    /** The reserved setting key for the player's locale override. */
    public static final String SETTING_LOCALE_OVERRIDE = "locale-override";

    private final UUID uuid;
    private String name;
    private final Instant firstJoin;
    private Instant lastSeen;
    private String locale;
    /**
     * Copied into a private HashMap and only touched inside synchronized methods; balances() hands
     * out an immutable copy.
     */
    private final Map<Currency, Long> balances;
    private int level;
    private long xp;
    /** Free-form per-player settings. */
    private final Map<String, String> settings;
    /** The listener notified when this profile's progress changes. */
    private volatile ProgressListener progressListener;

    /** Observes changes to a profile's progress. */
    @FunctionalInterface
    public interface ProgressListener {

        void progressed(PlayerProfile profile, LevelProgress before, LevelProgress after,
                        long xpGained, String reason);
    }

    public PlayerProfile(
            UUID uuid,
            String name,
            Instant firstJoin,
            Instant lastSeen,
            String locale,
            Map<Currency, Long> balances,
            int level,
            long xp,
            Map<String, String> settings) {
        this.uuid = Objects.requireNonNull(uuid, "uuid");
        this.name = Objects.requireNonNull(name, "name");
        this.firstJoin = Objects.requireNonNull(firstJoin, "firstJoin");
        this.lastSeen = Objects.requireNonNull(lastSeen, "lastSeen");
        this.locale = Objects.requireNonNull(locale, "locale");
        // Later changes to the caller's map do not reach the profile, and the reverse holds as
        // well.
        this.balances = new HashMap<>(Objects.requireNonNull(balances, "balances"));
        this.level = level;
        this.xp = xp;
        this.settings = new ConcurrentHashMap<>(Objects.requireNonNull(settings, "settings"));
    }

    /** Creates a fresh profile for a player who has never joined before. */
    public static PlayerProfile create(UUID uuid, String name, String locale) {
        Instant now = Instant.now();
        // First join and last seen are the same instant; level and XP start at 0 with no balances
        // or settings.
        return new PlayerProfile(uuid, name, now, now, locale, Map.of(), 0, 0L, Map.of());
    }

    public UUID getUuid() {
        return uuid;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setName(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    public Instant getFirstJoin() {
        return firstJoin;
    }

    public synchronized Instant getLastSeen() {
        return lastSeen;
    }

    public synchronized void setLastSeen(Instant lastSeen) {
        this.lastSeen = Objects.requireNonNull(lastSeen, "lastSeen");
    }

    public synchronized String getLocale() {
        return locale;
    }

    public synchronized void setLocale(String locale) {
        this.locale = Objects.requireNonNull(locale, "locale");
    }

    public synchronized long balance(Currency currency) {
        // A currency never set reads as 0.
        return balances.getOrDefault(currency, 0L);
    }

    public synchronized void balance(Currency currency, long value) {
        balances.put(Objects.requireNonNull(currency, "currency"), value);
    }

    public synchronized Map<Currency, Long> balances() {
        return Map.copyOf(balances);
    }

    public synchronized int getLevel() {
        return level;
    }

    /**
     * Sets the level outright, leaving XP untouched.
     *
     * <p>Equivalent to {@link #setLevel(int, String) setLevel(level, "plugin")}.
     */
    public void setLevel(int level) {
        setLevel(level, "plugin");
    }

    /** Sets the level outright and tells the listener why. */
    public void setLevel(int level, String reason) {
        LevelProgress before;
        LevelProgress after;
        synchronized (this) {
            before = progress();
            // Only the level changes; XP stays as it is even if it now exceeds the new level's
            // requirement. Because 0 is passed as gained, the listener hears of it only when the
            // level actually differs.
            this.level = level;
            after = progress();
        }
        notifyProgress(before, after, 0L, reason);
    }

    /** Sets both at once — one event rather than two for what is one change. */
    public void setProgress(int level, long xp, String reason) {
        LevelProgress before;
        LevelProgress after;
        synchronized (this) {
            before = progress();
            this.level = level;
            this.xp = xp;
            after = progress();
        }
        // No XP counts as gained here, so changing XP alone at an unchanged level is not reported.
        notifyProgress(before, after, 0L, reason);
    }

    public synchronized long getXp() {
        return xp;
    }

    public synchronized void setXp(long xp) {
        // Unlike the level setters, this never notifies the listener.
        this.xp = xp;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    /** The XP required to advance past the current level. */
    public synchronized long xpForNextLevel() {
        return LevelProgress.requirement(level);
    }

    /** The consistent snapshot that display code should render from. */
    public synchronized LevelProgress progress() {
        return LevelProgress.of(level, xp);
    }

    /** Registers the listener notified of progress changes. */
    public void progressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /** Adds XP attributed to {@code "plugin"}. */
    public void addXp(long amount) {
        addXp(amount, "plugin");
    }

    /**
     * Adds XP and levels up while it can, carrying the surplus, then reports why.
     *
     * <p>Negative amounts are refused.
     */
    public void addXp(long amount, String reason) {
        if (amount < 0) {
            throw new IllegalArgumentException("amount must not be negative");
        }
        LevelProgress before;
        LevelProgress after;
        synchronized (this) {
            before = progress();
            xp += amount;
            // Carries the surplus across as many levels as it covers. Example: if requirement(0)
            // were 100 and requirement(1) 200, then level 0 with 90 XP plus 250 gives 340, which
            // becomes 240 at level 1 and then 40 at level 2.
            while (xp >= xpForNextLevel()) {
                xp -= xpForNextLevel();
                level++;
            }
            after = progress();
        }
        // Runs after the lock is released, so the listener is called without this thread holding
        // the profile's monitor.
        notifyProgress(before, after, amount, reason);
    }

    private void notifyProgress(LevelProgress before, LevelProgress after, long gained, String reason) {
        // Read once into a local, so a concurrent change of listener cannot swap it between the
        // null check and the call.
        ProgressListener listener = progressListener;
        if (listener == null) return;
        // A mutation that gained no XP and changed no level is not reported.
        if (gained <= 0 && before.level() == after.level()) return;
        listener.progressed(this, before, after, gained, LevelService.reason(reason));
    }
}
