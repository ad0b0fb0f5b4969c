// Stand-in for Paper's schedulers: one tick thread at ~20 TPS for global, region and entity tasks; a pool for async ones.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public final class StandInScheduler implements GlobalRegionScheduler, RegionScheduler, AsyncScheduler {

    private static final long TICK_NANOS = 50_000_000L;

    private final StandInServer server;
    private final Thread thread = new Thread(this::loop, "Server thread");
    private final PriorityQueue<Task> due = new PriorityQueue<>();
    /** Work handed to the tick thread by callers that wait for it. */
    private final BlockingQueue<Runnable> now = new LinkedBlockingQueue<>();
    private final AtomicLong sequence = new AtomicLong();
    private final Set<AsyncTask> async = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool(daemon("Async Task #"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("Async Timer #"));
    private volatile boolean running;
    private volatile long tick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private static ThreadFactory daemon(String name) {
        AtomicInteger count = new AtomicInteger();
        return run -> {
            Thread thread = new Thread(run, name + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    void start() {
        running = true;
        // A test that fails without stopping its server still lets the JVM end.
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        running = false;
        now.add(() -> { });
        try {
            thread.join(10_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        timer.shutdownNow();
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }

    /** The ticks run since the start. */
    public long tick() {
        return tick;
    }

    public boolean isTickThread() {
        return Thread.currentThread() == thread;
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long wait = next - System.nanoTime();
            if (wait <= 0) {
                tick++;
                runDue();
                next += TICK_NANOS;
                // After a long stall the lost ticks aren't caught up.
                if (System.nanoTime() - next > 1_000_000_000L) next = System.nanoTime();
                continue;
            }
            try {
                Runnable job = now.poll(wait, TimeUnit.NANOSECONDS);
                if (job != null) job.run();
            } catch (InterruptedException e) {
                break;
            }
        }
        for (Runnable job; (job = now.poll()) != null; ) job.run();
    }

    private void runDue() {
        while (true) {
            Task task;
            synchronized (due) {
                task = due.peek();
                if (task == null || task.tick > tick) return;
                due.poll();
            }
            task.run();
        }
    }

    /** Runs on the tick thread (at once when already there) and waits for the result. */
    <T> T call(Supplier<T> job) {
        if (isTickThread()) return job.get();
        if (!running) throw new IllegalStateException("The stand-in server is stopped");
        CompletableFuture<T> result = new CompletableFuture<>();
        now.add(() -> {
            try {
                result.complete(job.get());
            } catch (Throwable failed) {
                result.completeExceptionally(failed);
            }
        });
        try {
            return result.join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw e;
        }
    }

    private Task schedule(Plugin plugin, Consumer<ScheduledTask> run, long delay, StandInEntity entity, Runnable retired) {
        Task task = new Task(plugin, run, tick + Math.max(1, delay), entity, retired);
        synchronized (due) {
            due.add(task);
        }
        return task;
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        schedule(plugin, task -> run.run(), 1, null, null);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, 1, null, null);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, delayTicks, null, null);
    }

    @Override
    public void execute(Plugin plugin, Location location, Runnable run) {
        execute(plugin, run);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        return runDelayed(plugin, task, delayTicks);
    }

    EntityScheduler forEntity(StandInEntity entity) {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                return entity.valid ? schedule(plugin, task, delayTicks, entity, retired) : null;
            }
        };
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        AsyncTask scheduled = new AsyncTask(plugin, task, false);
        async.add(scheduled);
        scheduled.future = pool.submit(scheduled::run);
        return scheduled;
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        if (initialDelay < 0 || period <= 0) throw new IllegalArgumentException("A delay of 0 or more and a period above 0");
        AsyncTask scheduled = new AsyncTask(plugin, task, true);
        async.add(scheduled);
        scheduled.future = timer.scheduleAtFixedRate(() -> pool.execute(scheduled::run), initialDelay, period, unit);
        return scheduled;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (AsyncTask task : async) if (task.plugin == plugin) task.cancel();
    }

    /** Every task of a plug-in, on the tick thread and off it. */
    void cancelAll(Plugin plugin) {
        synchronized (due) {
            due.removeIf(task -> task.plugin == plugin && task.state.compareAndSet(0, 2));
        }
        cancelTasks(plugin);
    }

    private void failed(Plugin plugin, Throwable failure) {
        server.logger().log(Level.SEVERE, "A task of " + plugin.getName() + " failed", failure);
    }

    /** A task on the tick thread; with an entity, it runs retired instead once the entity is gone. */
    private final class Task implements ScheduledTask, Comparable<Task> {
        final Plugin plugin;
        final Consumer<ScheduledTask> run;
        final long tick;
        final long order = sequence.incrementAndGet();
        final StandInEntity entity;
        final Runnable retired;
        final AtomicInteger state = new AtomicInteger();

        Task(Plugin plugin, Consumer<ScheduledTask> run, long tick, StandInEntity entity, Runnable retired) {
            this.plugin = plugin;
            this.run = run;
            this.tick = tick;
            this.entity = entity;
            this.retired = retired;
        }

        void run() {
            if (!state.compareAndSet(0, 1)) return;
            try {
                if (entity == null || entity.valid) run.accept(this);
                else if (retired != null) retired.run();
            } catch (Throwable failure) {
                failed(plugin, failure);
            }
        }

        @Override
        public CancelledState cancel() {
            if (state.compareAndSet(0, 2)) {
                synchronized (due) {
                    due.remove(this);
                }
                return CancelledState.CANCELLED_BY_CALLER;
            }
            return state.get() == 2 ? CancelledState.CANCELLED_ALREADY : CancelledState.ALREADY_EXECUTED;
        }

        @Override
        public int compareTo(Task other) {
            return tick != other.tick ? Long.compare(tick, other.tick) : Long.compare(order, other.order);
        }
    }

    /** A task on the pool, once or at a fixed rate. */
    private final class AsyncTask implements ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> run;
        final boolean repeating;
        volatile Future<?> future;
        volatile boolean cancelled;

        AsyncTask(Plugin plugin, Consumer<ScheduledTask> run, boolean repeating) {
            this.plugin = plugin;
            this.run = run;
            this.repeating = repeating;
        }

        void run() {
            if (cancelled) return;
            try {
                run.accept(this);
            } catch (Throwable failure) {
                failed(plugin, failure);
            } finally {
                if (!repeating) async.remove(this);
            }
        }

        @Override
        public CancelledState cancel() {
            if (cancelled) return CancelledState.CANCELLED_ALREADY;
            cancelled = true;
            async.remove(this);
            Future<?> scheduled = future;
            if (scheduled != null) scheduled.cancel(false);
            return repeating ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.CANCELLED_BY_CALLER;
        }
    }
}
