/*
 * Part of the stand-in Paper server: the BukkitScheduler. A main thread ticks 20 times a second
 * (server tick work, then the due main-thread tasks); async tasks run on a cached pool.
 */
package net.torvaren.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Imitates the Bukkit scheduler with its own daemon main thread that ticks every 50 ms, first the
 * worlds and then the due tasks, while async tasks run on a cached pool; callOnMain, awaitTick and
 * settle let outside code run work on that thread or wait for ticks.
 */
public final class StandInScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable body;
        final long period;
        final boolean sync;
        volatile boolean cancelled;
        volatile boolean running;
        long nextRun;

        Task(Plugin plugin, Runnable body, long delay, long period, boolean sync) {
            this.plugin = plugin; this.body = body; this.period = period; this.sync = sync;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (lock) { queue.remove(this); }
        }

        void run() {
            if (cancelled) return;
            running = true;
            try {
                body.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Plugin " + plugin.getDescription().getFullName()
                        + " generated an exception while executing task " + id, t);
            } finally {
                running = false;
            }
        }
    }

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Object lock = new Object();
    private final PriorityQueue<Task> queue = new PriorityQueue<>((a, b) -> a.nextRun != b.nextRun
            ? Long.compare(a.nextRun, b.nextRun) : Integer.compare(a.id, b.id));
    private final List<Runnable> immediate = new ArrayList<>();
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final ExecutorService async;
    private final Thread mainThread;
    private volatile long currentTick;
    private volatile boolean running = true;

    StandInScheduler(StandInServer server) {
        this.server = server;
        AtomicInteger threads = new AtomicInteger();
        this.async = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Craft Scheduler Thread - " + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        this.mainThread = new Thread(this::loop, "Server thread");
        this.mainThread.setDaemon(true);
        this.mainThread.start();
    }

    boolean isMainThread() { return Thread.currentThread() == mainThread; }

    long currentTick() { return currentTick; }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            List<Runnable> now;
            synchronized (lock) {
                now = new ArrayList<>(immediate);
                immediate.clear();
            }
            now.forEach(Runnable::run);
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                synchronized (lock) {
                    if (immediate.isEmpty()) {
                        try { lock.wait(sleep / 1_000_000L, (int) (sleep % 1_000_000L)); } catch (InterruptedException e) { return; }
                    }
                }
                continue;
            }
            next += TICK_NANOS;
            tick();
        }
    }

    private final long[] tickStarts = new long[100];
    private final long[] tickWork = new long[100];

    /** Ticks per second over the last 100 ticks (at most 20). */
    double tps() {
        long tick = currentTick;
        int count = (int) Math.min(tick, 100) - 1;
        if (count < 1) return 20.0;
        long newest = tickStarts[(int) ((tick - 1) % 100)], oldest = tickStarts[(int) ((tick - 1 - count) % 100)];
        return Math.min(20.0, count * 1.0e9 / Math.max(1, newest - oldest));
    }

    /** Milliseconds of work per tick, averaged over the last 100 ticks. */
    double averageTickMillis() {
        int count = (int) Math.min(currentTick, 100);
        if (count == 0) return 0;
        long sum = 0;
        for (int i = 0; i < count; i++) sum += tickWork[i];
        return sum / (count * 1.0e6);
    }

    private void tick() {
        long tick;
        long started = System.nanoTime();
        synchronized (lock) { tick = ++currentTick; }
        tickStarts[(int) ((tick - 1) % 100)] = started;
        try {
            tickBody(tick);
        } finally {
            tickWork[(int) ((tick - 1) % 100)] = System.nanoTime() - started;
        }
        synchronized (lock) { lock.notifyAll(); }
    }

    private void tickBody(long tick) {
        try {
            server.tickWorlds();
        } catch (Throwable t) {
            server.log("Error while ticking worlds: " + t);
        }
        while (true) {
            Task task;
            synchronized (lock) {
                task = queue.peek();
                if (task == null || task.nextRun > tick) break;
                queue.poll();
                if (task.period > 0 && !task.cancelled) {
                    task.nextRun = tick + task.period;
                    queue.add(task);
                }
            }
            if (task.sync) {
                task.run();
            } else {
                asyncRunning.incrementAndGet();
                Task t = task;
                async.execute(() -> {
                    try { t.run(); } finally { asyncRunning.decrementAndGet(); }
                });
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period, boolean sync) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, delay, period, sync);
        if (!sync && delay <= 0 && period <= 0) {
            asyncRunning.incrementAndGet();
            async.execute(() -> {
                try { task.run(); } finally { asyncRunning.decrementAndGet(); }
            });
            return task;
        }
        synchronized (lock) { queue.add(task); }
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1, true); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1, true); }
    /**
     * A negative period repeats every tick here, whereas Bukkit raises only a period of 0 to 1 and
     * runs a task with a negative period once.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1, period), true); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1, false); }
    /**
     * As in runTaskTimer, a negative period repeats every tick here instead of running once as in
     * Bukkit.
     */
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, Math.max(1, delay), Math.max(1, period), false); }


    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (lock) {
            for (Task task : new ArrayList<>(queue)) if (task.plugin == plugin) task.cancel();
        }
    }


    /** Runs the callable on the main thread (at once when called on it) and waits for its result. */
    public <T> T callOnMain(Callable<T> callable) {
        if (isMainThread()) {
            try { return callable.call(); } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new IllegalStateException(e); }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        synchronized (lock) {
            immediate.add(() -> {
                try { result.complete(callable.call()); } catch (Throwable t) { result.completeExceptionally(t); }
            });
            lock.notifyAll();
        }
        try {
            return result.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Waits (off the main thread) until the given tick has been run. */
    public void awaitTick(long tick) {
        if (isMainThread()) return;
        synchronized (lock) {
            while (running && currentTick < tick) {
                try { lock.wait(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
        }
    }

    /**
     * Waits until what was scheduled is done: async tasks finished and no one-shot main-thread task due
     * within the next tick; at most maxTicks.
     */
    public void settle(int maxTicks) {
        long limit = currentTick + maxTicks;
        awaitTick(currentTick + 1);
        while (currentTick < limit) {
            boolean busy;
            synchronized (lock) {
                long soon = currentTick + 1;
                busy = asyncRunning.get() > 0 || queue.stream().anyMatch(t -> t.period <= 0 && t.nextRun <= soon);
            }
            if (!busy) return;
            awaitTick(currentTick + 1);
        }
    }

    void shutdown() {
        synchronized (lock) {
            queue.forEach(t -> t.cancelled = true);
            queue.clear();
        }
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        running = false;
        synchronized (lock) { lock.notifyAll(); }
    }
}
