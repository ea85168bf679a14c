/*
 * Keeps values of one kind ordered by priority in an immutable list that is replaced on each
 * change. Readers iterate one snapshot without locking, while register and remove synchronize on
 * the registry. Each registration gets a unique sequence, which breaks priority ties and makes its
 * entry distinct, so a Subscription removes only its own registration even if a value is
 * registered twice. Queries run each value through call, which logs a failing value once and
 * treats its result as absent.
 */
package net.torvaren.core.display;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.torvaren.api.event.Subscription;

public final class PriorityRegistry<T> {

    private static final System.Logger LOGGER = System.getLogger("TORVAREN");

    private record Entry<T>(T value, int priority, long sequence) {
    }

    private final String kind;
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Compared by the values' equals and hashCode, and cleared on removal so a value registered
     * again can be logged again.
     */
    private final Set<Object> reported = ConcurrentHashMap.newKeySet();

    private volatile List<Entry<T>> entries = List.of();

    public PriorityRegistry(String kind) {
        this.kind = Objects.requireNonNull(kind, "kind");
    }

    public Subscription register(T value, int priority) {
        // A null value fails with kind as the message.
        Objects.requireNonNull(value, kind);
        Entry<T> entry = new Entry<>(value, priority, sequence.getAndIncrement());
        synchronized (this) {
            List<Entry<T>> updated = new ArrayList<>(entries);
            updated.add(entry);
            // Highest priority first, then in registration order.
            updated.sort(Comparator.<Entry<T>>comparingInt(item -> item.priority())
                    .reversed()
                    .thenComparingLong(Entry::sequence));
            entries = List.copyOf(updated);
        }
        return () -> remove(entry);
    }

    public List<T> values() {
        return entries.stream().map(Entry::value).toList();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    public Optional<T> first(Predicate<? super T> filter) {
        for (Entry<T> entry : entries) {
            // A filter that throws or returns null counts as false.
            if (call(entry.value(), () -> filter.test(entry.value())).orElse(false)) {
                return Optional.of(entry.value());
            }
        }
        return Optional.empty();
    }

    public <R> List<R> collect(Function<? super T, ? extends R> mapper) {
        // A single read of the volatile list means a concurrent register cannot change the
        // snapshot mid-loop.
        List<Entry<T>> current = entries;
        if (current.isEmpty()) {
            return List.of();
        }
        List<R> results = new ArrayList<>(current.size());
        for (Entry<T> entry : current) {
            // Null mapper results are dropped by ofNullable in call.
            call(entry.value(), () -> mapper.apply(entry.value())).ifPresent(results::add);
        }
        return results;
    }

    public <R> List<R> collectAll(Function<? super T, ? extends List<? extends R>> mapper) {
        List<Entry<T>> current = entries;
        if (current.isEmpty()) {
            return List.of();
        }
        List<R> results = new ArrayList<>();
        for (Entry<T> entry : current) {
            // Both a null list and null elements inside it are dropped.
            call(entry.value(), () -> mapper.apply(entry.value()))
                    .ifPresent(list -> list.stream().filter(Objects::nonNull).forEach(results::add));
        }
        return results;
    }

    // Failures are logged only once per registered value.
    public <R> Optional<R> call(T value, Supplier<? extends R> action) {
        try {
            return Optional.ofNullable(action.get());
        } catch (RuntimeException | LinkageError failure) {
            if (reported.add(value)) {
                LOGGER.log(System.Logger.Level.WARNING,
                        "A " + kind + " of another plugin failed (" + value.getClass().getName() + ")", failure);
            }
            return Optional.empty();
        }
    }

    private synchronized void remove(Entry<T> entry) {
        List<Entry<T>> updated = new ArrayList<>(entries);
        // Sequence makes entries unequal, so a second unsubscribe finds nothing and leaves the
        // list alone.
        if (updated.remove(entry)) {
            entries = List.copyOf(updated);
        }
        // Cleared even if the same value is still registered under another entry.
        reported.remove(entry.value());
    }
}
