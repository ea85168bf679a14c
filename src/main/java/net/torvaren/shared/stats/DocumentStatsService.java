/*
 * Keeps per-player stat values as JSON documents in the "player-stats" collection, changing them
 * through a read-modify-write update and publishing change events once the write is done.
 * Leaderboards are built on demand: each request marks a (key, period) board as watched, and
 * refresh() rebuilds snapshots for every recently watched board. A board is built either from one
 * scan of all stored documents or from the top list of a registered StatSource. Reading a player
 * merges stored values with values pulled from every source, and writes back any differences
 * through mirror. Blocking work runs on the given executor, and shared state lives in concurrent
 * maps plus the single in-flight refresh future.
 */
package net.torvaren.shared.stats;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.torvaren.api.event.EventBus;
import net.torvaren.api.event.Subscription;
import net.torvaren.api.stats.Leaderboard;
import net.torvaren.api.stats.LeaderboardEntry;
import net.torvaren.api.stats.PlayerStats;
import net.torvaren.api.stats.StatChange;
import net.torvaren.api.stats.StatChangedEvent;
import net.torvaren.api.stats.StatDefinition;
import net.torvaren.api.stats.StatFormat;
import net.torvaren.api.stats.StatGame;
import net.torvaren.api.stats.StatKeys;
import net.torvaren.api.stats.StatOrder;
import net.torvaren.api.stats.StatPeriod;
import net.torvaren.api.stats.StatRecordEvent;
import net.torvaren.api.stats.StatSource;
import net.torvaren.api.stats.StatsService;
import net.torvaren.shared.storage.DocumentStore;

public final class DocumentStatsService implements StatsService {

    /**
     * Documents in this collection are keyed by the player's UUID string, both on update and on
     * find.
     */
    public static final String COLLECTION = "player-stats";
    /**
     * Only the first places get display names looked up: stored boards use min(cacheSize, 25)
     * rows, and sourced boards use the first 25 entries.
     */
    public static final int NAMED_PLACES = 25;
    public static final long DEFAULT_SOURCE_TIMEOUT_MILLIS = 3000;

    /**
     * A board that has not been requested for max(10 minutes, 5 × refreshMillis) is dropped on the
     * next rebuild. With refreshMillis 60000, 5 × 60000 is 5 minutes, so the 10-minute floor
     * applies.
     */
    private static final long MIN_WATCH_MILLIS = TimeUnit.MINUTES.toMillis(10);

    /**
     * known is called synchronously while writing a player's document, and shown is called in
     * batches for leaderboard rows. A failed shown lookup is turned into an empty map, so boards
     * are still built without names.
     */
    public interface Names {

        /**
         * Used when no names are available: documents get a null name and boards get an empty name
         * map.
         */
        static Names none() {
            return new Names() {
                public Optional<String> known(UUID player) {
                    return Optional.empty();
                }

                public CompletableFuture<Map<UUID, String>> shown(List<UUID> players) {
                    return CompletableFuture.completedFuture(Map.of());
                }
            };
        }

        Optional<String> known(UUID player);

        CompletableFuture<Map<UUID, String>> shown(List<UUID> players);
    }

    public record Settings(StatPeriods periods, long refreshMillis, int cacheSize, boolean sharedRanks,
                           boolean showUnlisted, List<StatDefinition> definitions, List<GameConfig> games,
                           long sourceTimeoutMillis) {

        /**
         * Normalizes the inputs: refreshMillis is at least 1000, cacheSize lies in 1..1000 (0
         * becomes 1, 5000 becomes 1000), the timeout lies in 100..60000, and a null games list
         * becomes empty.
         */
        public Settings {
            java.util.Objects.requireNonNull(periods, "periods");
            refreshMillis = Math.max(1000, refreshMillis);
            cacheSize = Math.clamp(cacheSize, 1, 1000);
            definitions = List.copyOf(definitions);
            games = games == null ? List.of() : List.copyOf(games);
            sourceTimeoutMillis = Math.clamp(sourceTimeoutMillis, 100, 60_000);
        }

        public Settings(StatPeriods periods, long refreshMillis, int cacheSize, boolean sharedRanks,
                        boolean showUnlisted, List<StatDefinition> definitions) {
            this(periods, refreshMillis, cacheSize, sharedRanks, showUnlisted, definitions, List.of(),
                    DEFAULT_SOURCE_TIMEOUT_MILLIS);
        }

        /**
         * Uses a 60-second refresh, 100 cached places, unshared ranks and listed unknown stats,
         * with no definitions.
         */
        public static Settings defaults() {
            return new Settings(StatPeriods.defaults(), 60000, 100, false, true, List.of());
        }
    }

    /**
     * Identity of one leaderboard. board() always builds it with a normalized key and a non-null
     * period, so equal requests map to the same snapshot.
     */
    private record Board(String key, StatPeriod period) {
    }

    /**
     * The sequence orders games() by registration. The instance itself lets an unregister call
     * remove only the entry it created.
     */
    private record Registered(StatGame game, long sequence) {
    }

    private final DocumentStore documents;
    private final Executor executor;
    private final EventBus events;
    private final Clock clock;
    private final Settings settings;
    private final Names names;
    /**
     * Definitions from settings, keyed by key; the first definition wins on a duplicate key, and
     * settings order is kept.
     */
    private final Map<String, StatDefinition> configured;

    /**
     * Definitions added at run time by define(); a later define with the same key replaces the
     * earlier one.
     */
    private final Map<String, StatDefinition> defined = new ConcurrentHashMap<>();

    /**
     * Per-game overrides from settings, first per id wins, laid over whatever base game game()
     * finds.
     */
    private final Map<String, GameConfig> gameConfigs;

    private final Map<String, Registered> registeredGames = new ConcurrentHashMap<>();

    private final Map<String, StatSource> sources = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Only players in this set get their stats cached in players.
     */
    private final Set<UUID> tracked = ConcurrentHashMap.newKeySet();
    private final Map<UUID, PlayerStats> players = new ConcurrentHashMap<>();
    /**
     * snapshots holds built boards, and watched holds each board's last request time in clock
     * millis.
     */
    private final Map<Board, StatSnapshot> snapshots = new ConcurrentHashMap<>();
    private final Map<Board, Long> watched = new ConcurrentHashMap<>();
    /**
     * Read and replaced only inside the synchronized refresh(). It starts completed, so the first
     * call begins a rebuild.
     */
    private CompletableFuture<Void> refreshing = CompletableFuture.completedFuture(null);

    private volatile BiConsumer<String, Throwable> problems;

    /**
     * Replaced as a whole by loadCatalog(), and empty until then.
     */
    private volatile StatCatalog.Loaded catalog = StatCatalog.Loaded.EMPTY;

    public DocumentStatsService(DocumentStore documents, Executor executor, EventBus events, Clock clock,
                                Settings settings, Names names) {
        this.documents = java.util.Objects.requireNonNull(documents, "documents");
        this.executor = java.util.Objects.requireNonNull(executor, "executor");
        this.events = java.util.Objects.requireNonNull(events, "events");
        this.clock = java.util.Objects.requireNonNull(clock, "clock");
        this.settings = java.util.Objects.requireNonNull(settings, "settings");
        this.names = java.util.Objects.requireNonNull(names, "names");
        Map<String, StatDefinition> byKey = new LinkedHashMap<>();
        settings.definitions().forEach(definition -> byKey.putIfAbsent(definition.key(), definition));
        this.configured = Collections.unmodifiableMap(byKey);
        Map<String, GameConfig> games = new LinkedHashMap<>();
        settings.games().forEach(game -> games.putIfAbsent(game.id(), game));
        this.gameConfigs = Collections.unmodifiableMap(games);
    }

    public void reportProblems(BiConsumer<String, Throwable> reporter) {
        this.problems = reporter;
    }

    public Settings settings() {
        return settings;
    }

    /**
     * increment, set and record differ only in the change type handed to change().
     */
    @Override
    public CompletableFuture<StatChange> increment(UUID player, String key, long amount) {
        return change(player, key, StatChange.Type.INCREMENT, amount);
    }

    @Override
    public CompletableFuture<StatChange> set(UUID player, String key, long value) {
        return change(player, key, StatChange.Type.SET, value);
    }

    @Override
    public CompletableFuture<StatChange> record(UUID player, String key, long value) {
        return change(player, key, StatChange.Type.RECORD, value);
    }

    /**
     * Reads the stored document on the executor, then merges in source values. The result is
     * cached only if the player is tracked.
     */
    @Override
    public CompletableFuture<PlayerStats> stats(UUID player) {
        java.util.Objects.requireNonNull(player, "player");
        return CompletableFuture.supplyAsync(() -> stored(player), executor).thenCompose(this::withSources);
    }

    public CompletableFuture<PlayerStats> mirror(UUID player, Map<String, Long> values) {
        return mirror(player, values, Map.of(), Map.of());
    }

    /**
     * Values with null amounts or invalid keys are dropped before the write. If nothing is left,
     * no write happens and the stored stats are returned. A week or month id is null when that
     * period is turned off.
     */
    public CompletableFuture<PlayerStats> mirror(UUID player, Map<String, Long> all, Map<String, Long> weekly, Map<String, Long> monthly) {
        java.util.Objects.requireNonNull(player, "player");
        Map<String, Long> cleanAll = clean(all);
        Map<String, Long> cleanWeekly = clean(weekly);
        Map<String, Long> cleanMonthly = clean(monthly);
        return CompletableFuture.supplyAsync(() -> {
            if (cleanAll.isEmpty() && cleanWeekly.isEmpty() && cleanMonthly.isEmpty()) return stored(player);
            Instant now = clock.instant();
            String week = settings.periods().weekly() ? settings.periods().id(StatPeriod.WEEKLY, now) : null;
            String month = settings.periods().monthly() ? settings.periods().id(StatPeriod.MONTHLY, now) : null;
            String name = names.known(player).orElse(null);
            // Carries the merge result out of the updater lambda so events and stats can be
            // returned after the write.
            java.util.concurrent.atomic.AtomicReference<StatUpdates.Mirrored> applied = new java.util.concurrent.atomic.AtomicReference<>();
            documents.update(COLLECTION, player.toString(), current -> {
                StatUpdates.Mirrored updated = StatUpdates.mirror(current, player, name, cleanAll, cleanWeekly,
                        cleanMonthly, week, month, now.toEpochMilli());
                applied.set(updated);
                return updated.json();
            });
            StatUpdates.Mirrored result = applied.get();
            // If the updater was never invoked, nothing was captured, and the document is read
            // instead.
            if (result == null) return stored(player);
            // One StatChangedEvent is published per change the merge reports. The players cache is
            // not touched here; withSources remembers the merged result afterwards.
            result.changes().forEach(change -> events.publish(new StatChangedEvent(change)));
            return result.stats();
        }, executor);
    }

    @Override
    public Optional<PlayerStats> cached(UUID player) {
        return player == null ? Optional.empty() : Optional.ofNullable(players.get(player));
    }

    /**
     * The player is added before the read, so remember() caches this very result.
     */
    public CompletableFuture<PlayerStats> track(UUID player) {
        tracked.add(java.util.Objects.requireNonNull(player, "player"));
        return stats(player);
    }

    /**
     * Once the player is untracked, any read finishing later is not cached, because remember and
     * change both check tracked.
     */
    public void forget(UUID player) {
        if (player != null) {
            tracked.remove(player);
            players.remove(player);
        }
    }

    /**
     * A turned-off period gives an empty board without marking it watched. A fresh snapshot is
     * served directly. Otherwise any same-period snapshot is accepted after a refresh. refresh()
     * hands back an already running rebuild, which may have started before this board was watched.
     */
    @Override
    public CompletableFuture<Leaderboard> top(String key, StatPeriod period, int size) {
        Board board = board(key, period);
        if (!settings.periods().enabled(board.period())) return CompletableFuture.completedFuture(empty(board));
        watch(board);
        StatSnapshot ready = current(board, true);
        if (ready != null) return CompletableFuture.completedFuture(ready.board().limit(size));
        return refresh().thenCompose(done -> {
            StatSnapshot first = current(board, false);
            if (first != null) return CompletableFuture.completedFuture(first.board().limit(size));
            // the refresh that just finished may not have included this board yet, so try once more
            return refresh().thenApply(again -> {
                StatSnapshot second = current(board, false);
                return second == null ? empty(board) : second.board().limit(size);
            });
        });
    }

    /**
     * Never waits. A missing or stale snapshot starts a background refresh, but a stale snapshot
     * from the current period is still returned. The result is empty only when nothing has been
     * built for this period yet.
     */
    @Override
    public Optional<Leaderboard> cachedTop(String key, StatPeriod period) {
        Board board = board(key, period);
        if (!settings.periods().enabled(board.period())) return Optional.empty();
        watch(board);
        if (current(board, true) == null) refresh();
        return Optional.ofNullable(current(board, false)).map(StatSnapshot::board);
    }

    @Override
    public CompletableFuture<OptionalInt> rank(UUID player, String key, StatPeriod period) {
        java.util.Objects.requireNonNull(player, "player");
        Board board = board(key, period);
        if (!settings.periods().enabled(board.period())) return CompletableFuture.completedFuture(OptionalInt.empty());
        return top(board.key(), board.period(), settings.cacheSize()).thenCombine(stats(player), (top, stats) -> {
            StatSnapshot snapshot = current(board, false);
            Long value = stats.values(board.period()).get(board.key());
            return snapshot == null ? OptionalInt.empty() : snapshot.rank(player, value);
        });
    }

    @Override
    public OptionalInt cachedRank(UUID player, String key, StatPeriod period) {
        if (player == null) return OptionalInt.empty();
        Board board = board(key, period);
        if (cachedTop(board.key(), board.period()).isEmpty()) return OptionalInt.empty();
        StatSnapshot snapshot = current(board, false);
        Long value = cached(player).map(stats -> stats.values(board.period()).get(board.key())).orElse(null);
        return snapshot == null ? OptionalInt.empty() : snapshot.rank(player, value);
    }

    @Override
    public java.util.Set<StatPeriod> periods() {
        return settings.periods().active();
    }

    @Override
    public String periodId(StatPeriod period) {
        return settings.periods().id(java.util.Objects.requireNonNull(period, "period"), clock.instant());
    }

    @Override
    public StatDefinition definition(String key) {
        String normalized = StatKeys.key(key);
        StatDefinition found = configured.get(normalized);
        if (found != null) return found;
        found = defined.get(normalized);
        if (found != null) return found;
        found = catalog.definitions().get(normalized);
        if (found != null) return found;
        return new StatDefinition(normalized, null, StatFormat.guess(normalized), StatOrder.HIGHEST,
                settings.showUnlisted(), false);
    }

    /**
     * Unlike definition(), the synthesized default does not count as known.
     */
    public boolean known(String key) {
        String normalized = StatKeys.key(key);
        return configured.containsKey(normalized) || defined.containsKey(normalized)
                || catalog.definitions().containsKey(normalized);
    }

    @Override
    public List<StatDefinition> definitions() {
        List<StatDefinition> all = new ArrayList<>(configured.values());
        defined.values().stream()
                .filter(definition -> !configured.containsKey(definition.key()))
                .sorted((first, second) -> first.key().compareTo(second.key()))
                .forEach(all::add);
        catalog.definitions().values().stream()
                .filter(definition -> !configured.containsKey(definition.key()) && !defined.containsKey(definition.key()))
                .sorted((first, second) -> first.key().compareTo(second.key()))
                .forEach(all::add);
        return List.copyOf(all);
    }

    @Override
    public Subscription define(StatDefinition definition) {
        java.util.Objects.requireNonNull(definition, "definition");
        defined.put(definition.key(), definition);
        share(StatCatalog.id(definition), StatCatalog.encode(definition));
        return () -> defined.remove(definition.key(), definition);
    }

    @Override
    public StatGame game(String id) {
        String normalized = StatKeys.gameId(id);
        Registered registered = registeredGames.get(normalized);
        StatGame base = registered != null ? registered.game()
                : catalog.games().getOrDefault(normalized, StatGame.of(normalized));
        GameConfig config = gameConfigs.get(normalized);
        return config == null ? base : config.apply(base);
    }

    @Override
    public List<StatGame> games() {
        Set<String> ids = new LinkedHashSet<>(gameConfigs.keySet());
        registeredGames.values().stream()
                .sorted(Comparator.comparingLong(Registered::sequence))
                .forEach(registered -> ids.add(registered.game().id()));
        ids.addAll(catalog.games().keySet());
        definitions().forEach(definition -> ids.add(definition.game()));
        sources.keySet().stream().sorted().forEach(ids::add);
        List<StatGame> games = new ArrayList<>();
        ids.forEach(id -> games.add(game(id)));
        games.sort(Comparator.comparingInt(StatGame::order));
        return List.copyOf(games);
    }

    @Override
    public Subscription defineGame(StatGame game) {
        java.util.Objects.requireNonNull(game, "game");
        Registered registered = new Registered(game, sequence.incrementAndGet());
        registeredGames.put(game.id(), registered);
        share(StatCatalog.id(game), StatCatalog.encode(game));
        return () -> registeredGames.remove(game.id(), registered);
    }

    @Override
    public Subscription registerSource(StatSource source) {
        java.util.Objects.requireNonNull(source, "source");
        String game = StatKeys.gameId(source.game());
        sources.put(game, source);
        dropBoards(game);
        return () -> {
            if (sources.remove(game, source)) dropBoards(game);
        };
    }

    /**
     * Decodes every document in the catalog collection and swaps the whole catalog on the
     * executor.
     */
    public CompletableFuture<StatCatalog.Loaded> loadCatalog() {
        return CompletableFuture.supplyAsync(() -> {
            StatCatalog.Loaded loaded = StatCatalog.decode(documents.findAll("stat-catalog"));
            this.catalog = loaded;
            return loaded;
        }, executor);
    }

    public boolean hasSources() {
        return !sources.isEmpty();
    }

    @Override
    public Optional<StatSource> source(String game) {
        return StatKeys.validGame(game) ? Optional.ofNullable(sources.get(StatKeys.gameId(game))) : Optional.empty();
    }

    /**
     * A null period means all-time. Each key gets its own top() at cacheSize, and any failure
     * becomes an empty rank instead of failing the whole result. Results are keyed by normalized
     * key in the order given.
     */
    public CompletableFuture<Map<String, OptionalInt>> ranks(PlayerStats values, Collection<String> keys, StatPeriod period) {
        java.util.Objects.requireNonNull(values, "values");
        StatPeriod chosen = period == null ? StatPeriod.ALL_TIME : period;
        Map<String, CompletableFuture<OptionalInt>> pending = new LinkedHashMap<>();
        for (String key : keys) {
            Board board = board(key, chosen);
            if (!settings.periods().enabled(chosen)) {
                pending.put(board.key(), CompletableFuture.completedFuture(OptionalInt.empty()));
                continue;
            }
            pending.put(board.key(), top(board.key(), chosen, settings.cacheSize())
                    .thenApply(top -> {
                        StatSnapshot snapshot = current(board, false);
                        Long value = values.values(chosen).get(board.key());
                        return snapshot == null ? OptionalInt.empty() : snapshot.rank(values.player(), value);
                    })
                    .exceptionally(error -> OptionalInt.empty()));
        }
        // join cannot throw here, since allOf has completed and every future was made
        // exception-free.
        return CompletableFuture.allOf(pending.values().toArray(CompletableFuture[]::new))
                .thenApply(done -> {
                    Map<String, OptionalInt> ranks = new LinkedHashMap<>();
                    pending.forEach((key, future) -> ranks.put(key, future.join()));
                    return ranks;
                });
    }

    /**
     * Being synchronized means at most one rebuild runs, and callers during it share the same
     * future. supplyAsync yields a future of the rebuild's own future, and thenCompose flattens it
     * so next completes only when all board work ends.
     */
    public synchronized CompletableFuture<Void> refresh() {
        if (!refreshing.isDone()) return refreshing;
        CompletableFuture<Void> next = CompletableFuture.supplyAsync(this::rebuild, executor)
                .thenCompose(work -> work);
        refreshing = next;
        return next;
    }

    public boolean watching() {
        return !watched.isEmpty();
    }

    /**
     * Expired boards are dropped first, along with their snapshots. Period ids are computed once,
     * so every board in a pass uses the same period. Boards whose stat game has a ranking source
     * are built from that source; the rest are batched into one scan of the documents.
     */
    private CompletableFuture<Void> rebuild() {
        long now = clock.millis();
        long expiry = Math.max(MIN_WATCH_MILLIS, settings.refreshMillis() * 5);
        // For example, with a 600000 ms expiry, a board last watched at 100000 is dropped at now =
        // 700001.
        watched.entrySet().removeIf(entry -> now - entry.getValue() > expiry);
        snapshots.keySet().removeIf(board -> !watched.containsKey(board));
        if (watched.isEmpty()) return CompletableFuture.completedFuture(null);
        Instant instant = Instant.ofEpochMilli(now);
        Map<StatPeriod, String> ids = new EnumMap<>(StatPeriod.class);
        for (StatPeriod period : StatPeriod.values()) ids.put(period, settings.periods().id(period, instant));
        List<Board> stored = new ArrayList<>();
        List<CompletableFuture<Void>> work = new ArrayList<>();
        for (Board board : watched.keySet()) {
            Optional<StatSource> source = ranked(board.key());
            if (source.isPresent()) work.add(rebuildSourced(board, source.get(), ids.get(board.period()), now));
            else stored.add(board);
        }
        // The stored boards are built in one pass over the documents, which runs synchronously on
        // the executor thread.
        if (!stored.isEmpty()) work.add(rebuildStored(stored, ids, now));
        return CompletableFuture.allOf(work.toArray(CompletableFuture[]::new));
    }

    /**
     * For each document with a UUID, every board takes the value for its current period id, with a
     * time of 0 when none is stored. Rows are sorted by the definition's order, and names for the
     * top rows of all boards are fetched in one batch.
     */
    private CompletableFuture<Void> rebuildStored(List<Board> boards, Map<StatPeriod, String> ids, long now) {
        Map<Board, List<TopList.Row>> rows = new HashMap<>();
        boards.forEach(board -> rows.put(board, new ArrayList<>()));
        for (String json : documents.findAll(COLLECTION)) {
            StatDocument document = StatDocument.decode(json);
            UUID uuid = document.uuid();
            if (uuid == null) continue;
            for (Map.Entry<Board, List<TopList.Row>> entry : rows.entrySet()) {
                Board board = entry.getKey();
                String id = ids.get(board.period());
                Long value = document.values(board.period(), id).get(board.key());
                if (value != null) {
                    long at = document.times(board.period(), id).getOrDefault(board.key(), 0L);
                    entry.getValue().add(new TopList.Row(uuid, document.name, value, at));
                }
            }
        }
        Map<Board, List<TopList.Row>> sorted = new HashMap<>();
        Set<UUID> wanted = new LinkedHashSet<>();
        rows.forEach((board, list) -> {
            List<TopList.Row> ordered = TopList.sort(list, definition(board.key()).order());
            sorted.put(board, ordered);
            ordered.stream().limit(Math.min(settings.cacheSize(), NAMED_PLACES)).forEach(row -> wanted.add(row.player()));
        });
        return names.shown(List.copyOf(wanted)).exceptionally(error -> Map.of()).thenAccept(shown ->
                rows.forEach((board, list) -> {
                    StatOrder order = definition(board.key()).order();
                    Leaderboard leaderboard = new Leaderboard(board.key(), board.period(), ids.get(board.period()),
                            TopList.entries(sorted.get(board), settings.cacheSize(), settings.sharedRanks(),
                                    shown == null ? Map.of() : shown), now);
                    // The snapshot is built from the full row list as well as the trimmed entries,
                    // together with the stat's order and the sharedRanks setting.
                    snapshots.put(board, new StatSnapshot(leaderboard, TopList.values(list), order, settings.sharedRanks()));
                }));
    }

    /**
     * A period the source does not support gives an empty listed board. A synchronous throw
     * becomes a failed future, and a null result becomes an empty list. copy() lets orTimeout end
     * only the copy, not the source's own future. On failure or timeout the error is reported and
     * no snapshot is written.
     */
    private CompletableFuture<Void> rebuildSourced(Board board, StatSource source, String periodId, long now) {
        if (!supports(source, board.period())) {
            snapshots.put(board, StatSnapshot.listed(new Leaderboard(board.key(), board.period(), periodId, List.of(), now)));
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<List<LeaderboardEntry>> asked;
        try {
            asked = source.top(board.key(), board.period(), settings.cacheSize());
        } catch (RuntimeException e) {
            asked = CompletableFuture.failedFuture(e);
        }
        if (asked == null) asked = CompletableFuture.completedFuture(List.of());
        return asked.copy()
                .orTimeout(settings.sourceTimeoutMillis(), TimeUnit.MILLISECONDS)
                .thenCompose(given -> {
                    List<LeaderboardEntry> entries = StatSources.entries(given, settings.cacheSize());
                    List<UUID> wanted = entries.stream().limit(NAMED_PLACES).map(LeaderboardEntry::player).toList();
                    return names.shown(wanted).exceptionally(error -> Map.of())
                            .thenAccept(shown -> snapshots.put(board, StatSnapshot.listed(new Leaderboard(board.key(),
                                    board.period(), periodId, StatSources.named(entries, shown), now))));
                })
                .exceptionally(error -> {
                    report(source.game(), error);
                    return null;
                });
    }

    /**
     * A missing document reads as null. A turned-off period passes an empty period id.
     */
    private PlayerStats stored(UUID player) {
        Instant now = clock.instant();
        return StatUpdates.read(documents.find(COLLECTION, player.toString()).orElse(null), player,
                periodIdOrEmpty(StatPeriod.WEEKLY, now), periodIdOrEmpty(StatPeriod.MONTHLY, now));
    }

    /**
     * Every source is read at the same time, and a read never fails, because errors become an
     * empty Optional. Differences found by the plan are written back through mirror. If that write
     * fails, the error is reported and the stored stats are used. The source values are then
     * merged on top and cached if tracked.
     */
    private CompletableFuture<PlayerStats> withSources(PlayerStats stored) {
        List<StatSource> current = List.copyOf(sources.values());
        if (current.isEmpty()) return CompletableFuture.completedFuture(remember(stored));
        List<CompletableFuture<Optional<StatSources.Read>>> reads = new ArrayList<>();
        for (StatSource source : current) reads.add(read(source, stored.player()));
        return CompletableFuture.allOf(reads.toArray(CompletableFuture[]::new)).thenCompose(done -> {
            List<StatSources.Read> found = reads.stream().map(CompletableFuture::join).flatMap(Optional::stream).toList();
            StatSources.Plan plan = StatSources.changes(stored, found);
            CompletableFuture<PlayerStats> base = plan.empty()
                    ? CompletableFuture.completedFuture(stored)
                    : mirror(stored.player(), plan.all(), plan.weekly(), plan.monthly())
                    .exceptionally(error -> {
                        report("", error);
                        return stored;
                    });
            return base.thenApply(mirrored -> remember(StatSources.merge(mirrored, found)));
        });
    }

    /**
     * All-time values are always asked for, and weekly or monthly values only when the period is
     * turned on and the source supports it. One timeout covers all three calls. Any failure leaves
     * this source out of the merge.
     */
    private CompletableFuture<Optional<StatSources.Read>> read(StatSource source, UUID player) {
        String game = StatKeys.gameId(source.game());
        boolean ranked = ranked(source);
        CompletableFuture<Map<String, Long>> all = ask(() -> source.values(player));
        CompletableFuture<Map<String, Long>> weekly = settings.periods().weekly() && supports(source, StatPeriod.WEEKLY)
                ? ask(() -> source.values(player, StatPeriod.WEEKLY))
                : CompletableFuture.completedFuture(Map.of());
        CompletableFuture<Map<String, Long>> monthly = settings.periods().monthly() && supports(source, StatPeriod.MONTHLY)
                ? ask(() -> source.values(player, StatPeriod.MONTHLY))
                : CompletableFuture.completedFuture(Map.of());
        return CompletableFuture.allOf(all, weekly, monthly)
                .orTimeout(settings.sourceTimeoutMillis(), TimeUnit.MILLISECONDS)
                .handle((done, error) -> {
                    if (error != null) {
                        report(game, error);
                        return Optional.empty();
                    }
                    return Optional.of(new StatSources.Read(game, ranked, all.join(), weekly.join(), monthly.join()));
                });
    }

    /**
     * Keeps a source's results well-formed: a null future or null map becomes an empty map, and a
     * synchronous throw becomes a failed future.
     */
    private static CompletableFuture<Map<String, Long>> ask(Supplier<CompletableFuture<Map<String, Long>>> call) {
        try {
            CompletableFuture<Map<String, Long>> future = call.get();
            return future == null ? CompletableFuture.completedFuture(Map.of())
                    : future.thenApply(values -> values == null ? Map.of() : values);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Returns the source for the stat key's game, but only if that source publishes top lists.
     */
    private Optional<StatSource> ranked(String key) {
        StatSource source = sources.get(StatKeys.game(key));
        return source != null && ranked(source) ? Optional.of(source) : Optional.empty();
    }

    /**
     * A throwing source is reported and treated as having no top lists.
     */
    private boolean ranked(StatSource source) {
        try {
            return source.topLists();
        } catch (RuntimeException e) {
            report(source.game(), e);
            return false;
        }
    }

    /**
     * All-time is always supported; a null period set means no other period is supported.
     */
    private boolean supports(StatSource source, StatPeriod period) {
        if (period == StatPeriod.ALL_TIME) return true;
        try {
            Set<StatPeriod> periods = source.periods();
            return periods != null && periods.contains(period);
        } catch (RuntimeException e) {
            report(source.game(), e);
            return false;
        }
    }

    private PlayerStats remember(PlayerStats stats) {
        if (tracked.contains(stats.player())) players.put(stats.player(), stats);
        return stats;
    }

    /**
     * Saves only when the stored JSON differs from the new JSON, so repeated registrations do not
     * rewrite the catalog. Failures are reported with an empty game.
     */
    private void share(String id, String json) {
        CompletableFuture.runAsync(() -> {
            if (!documents.find("stat-catalog", id).map(json::equals).orElse(false)) {
                documents.save("stat-catalog", id, json);
            }
        }, executor).exceptionally(error -> {
            report("", error);
            return null;
        });
    }

    /**
     * The watched entries stay, so the next refresh rebuilds these boards.
     */
    private void dropBoards(String game) {
        snapshots.keySet().removeIf(board -> StatKeys.game(board.key()).equals(game));
    }

    /**
     * The volatile field is read once, so a concurrent change between the null check and the call
     * cannot break the call.
     */
    private void report(String game, Throwable error) {
        BiConsumer<String, Throwable> reporter = problems;
        if (reporter != null) reporter.accept(game, error);
    }

    private static Map<String, Long> clean(Map<String, Long> values) {
        if (values == null || values.isEmpty()) return Map.of();
        Map<String, Long> clean = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            if (value != null && StatKeys.valid(key)) clean.put(StatKeys.key(key), value);
        });
        return Collections.unmodifiableMap(clean);
    }

    /**
     * The key is normalized and its order looked up on the calling thread. A StatChangedEvent is
     * published when the value changed or was improved. A StatRecordEvent with the previous and
     * new values follows only on improvement.
     */
    private CompletableFuture<StatChange> change(UUID player, String key, StatChange.Type type, long amount) {
        java.util.Objects.requireNonNull(player, "player");
        String normalized = StatKeys.key(key);
        StatOrder order = definition(normalized).order();
        return CompletableFuture.supplyAsync(() -> {
            Instant now = clock.instant();
            String week = settings.periods().weekly() ? settings.periods().id(StatPeriod.WEEKLY, now) : null;
            String month = settings.periods().monthly() ? settings.periods().id(StatPeriod.MONTHLY, now) : null;
            String name = names.known(player).orElse(null);
            java.util.concurrent.atomic.AtomicReference<StatUpdates.Applied> applied = new java.util.concurrent.atomic.AtomicReference<>();
            documents.update(COLLECTION, player.toString(), current -> {
                StatUpdates.Applied updated = StatUpdates.apply(current, player, name, normalized, type, amount, order, week, month, now.toEpochMilli());
                applied.set(updated);
                return updated.json();
            });
            StatUpdates.Applied result = applied.get();
            if (tracked.contains(player)) players.put(player, result.stats());
            if (result.change().changed() || result.improved()) {
                events.publish(new StatChangedEvent(result.change()));
            }
            if (result.improved()) {
                events.publish(new StatRecordEvent(player, normalized, result.change().previous(), result.change().value()));
            }
            return result.change();
        }, executor);
    }

    private Board board(String key, StatPeriod period) {
        return new Board(StatKeys.key(key), period == null ? StatPeriod.ALL_TIME : period);
    }

    /**
     * Each request moves the board's last-watched time forward, which keeps it from expiring.
     */
    private void watch(Board board) {
        watched.put(board, clock.millis());
    }

    /**
     * A snapshot is rejected when its period id is no longer the current one, such as after a week
     * rolls over. With fresh set, it is also rejected once its age reaches refreshMillis:
     * updatedAt 1000 at now 61000 with refreshMillis 60000 is stale.
     */
    private StatSnapshot current(Board board, boolean fresh) {
        StatSnapshot snapshot = snapshots.get(board);
        if (snapshot == null) return null;
        if (!snapshot.board().periodId().equals(settings.periods().id(board.period(), clock.instant()))) return null;
        if (fresh && clock.millis() - snapshot.board().updatedAt() >= settings.refreshMillis()) return null;
        return snapshot;
    }

    /**
     * The empty board is stamped with the current period id and the current time.
     */
    private Leaderboard empty(Board board) {
        return new Leaderboard(board.key(), board.period(), settings.periods().id(board.period(), clock.instant()), List.of(), clock.millis());
    }

    private String periodIdOrEmpty(StatPeriod period, Instant now) {
        return settings.periods().enabled(period) ? settings.periods().id(period, now) : "";
    }
}
