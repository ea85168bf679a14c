/*
 * Keeps JoinMe handlers together with the scope each covers and chooses one for a spot or an
 * arrival. A copy-on-write list lets registration, removal and lookup run concurrently. An atomic
 * counter gives every registration a rising number that breaks ordering ties, and the returned
 * subscription removes exactly that entry.
 */
package net.torvaren.shared.joinme;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import net.torvaren.api.event.Subscription;
import net.torvaren.api.joinme.JoinMe;
import net.torvaren.api.joinme.JoinMeHandler;
import net.torvaren.api.joinme.JoinMeScope;
import net.torvaren.api.joinme.JoinMeSpot;

public final class JoinMeHandlerRegistry {

    /**
     * Handler ids start with a lowercase letter or digit and are at most 48 characters long.
     */
    public static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9_.:-]{0,47}");

    // Highest priority first, then the most specific scope, then registration order.
    private static final Comparator<Entry> ORDER = Comparator.comparingInt((Entry entry) -> priority(entry.handler()))
            .reversed()
            .thenComparing(Comparator.comparingInt((Entry entry) -> entry.scope().specificity()).reversed())
            .thenComparingLong(Entry::order);

    private final List<Entry> entries = new CopyOnWriteArrayList<>();

    private final AtomicLong counter = new AtomicLong();

    public Subscription register(JoinMeScope scope, JoinMeHandler handler) {
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(handler, "handler");

        String id = handler.id();
        if (id == null || !ID.matcher(id).matches()) {
            throw new IllegalArgumentException("'" + id + "' is no JoinMe handler id, use " + ID.pattern());
        }

        // The same handler or id may be registered more than once. Each call adds a separate entry
        // with a later order number.
        Entry entry = new Entry(counter.incrementAndGet(), scope, handler);
        entries.add(entry);
        return () -> entries.remove(entry);
    }

    public Optional<JoinMeHandler> select(JoinMeSpot spot) {
        // Scopes that throw count as not covering. For example, two covering handlers of equal
        // priority with specificity 2 and 1 resolve to the one with 2.
        return entries.stream()
                .filter(entry -> covers(entry, spot))
                .sorted(ORDER)
                .map(Entry::handler)
                .findFirst();
    }

    public Optional<JoinMeHandler> forArrival(JoinMe joinMe, JoinMeSpot current) {
        // The handler recorded on the JoinMe is looked up by id regardless of scope. If no
        // registered entry has that id, the choice falls back to the handler covering the current
        // spot.
        if (joinMe.handled()) {
            Optional<JoinMeHandler> recorded = entries.stream()
                    .filter(entry -> entry.handler().id().equals(joinMe.handler()))
                    .sorted(ORDER)
                    .map(Entry::handler)
                    .findFirst();
            if (recorded.isPresent()) {
                return recorded;
            }
        }

        return select(current);
    }

    public List<JoinMeHandler> handlers() {
        return entries.stream().sorted(ORDER).map(Entry::handler).toList();
    }

    public int size() {
        return entries.size();
    }

    private static boolean covers(Entry entry, JoinMeSpot spot) {
        try {
            return entry.scope().covers(spot);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static int priority(JoinMeHandler handler) {
        try {
            // A throwing priority counts as 0, so one faulty handler cannot break sorting for the
            // others.
            return handler.priority();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private record Entry(long order, JoinMeScope scope, JoinMeHandler handler) {
    }
}
