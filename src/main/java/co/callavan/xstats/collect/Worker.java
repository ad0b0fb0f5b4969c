package co.callavan.xstats.collect;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The one thread the storage is used from.
 *
 * <p>One thread serialises the work, so saves queue rather than stacking up.</p>
 */
public final class Worker {

    private final ScheduledThreadPoolExecutor executor;
    private final Logger logger;

    /**
     * Written by the thread factory, read by onThread from any thread. If the executor ever makes
     * a new thread, this follows it.
     */
    private volatile Thread thread;

    public Worker(Logger logger) {
        this.logger = logger;
        this.executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            var worker = new Thread(runnable, "xStats");
            // A daemon, so this thread alone never keeps the JVM running.
            worker.setDaemon(true);
            thread = worker;
            return worker;
        });
        // Cancelled tasks leave the queue at once instead of waiting there for their delay to run
        // out.
        executor.setRemoveOnCancelPolicy(true);
        // Delayed tasks still waiting at shutdown are dropped.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    /** Whether the caller is this thread. */
    public boolean onThread() {
        return Thread.currentThread() == thread;
    }

    /** Runs it now, after whatever's already queued. */
    public Future<?> execute(Runnable task) {
        // A task handed to submit that throws would only show up through its Future. The guard
        // logs the throw, and the Future then completes normally.
        return executor.submit(guarded(task));
    }

    /** Runs it after a pause. */
    public void schedule(Runnable task, long delayMillis) {
        executor.schedule(guarded(task), delayMillis, TimeUnit.MILLISECONDS);
    }

    /** Logs anything the task throws instead of leaving it unseen in the executor. */
    private Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | LinkageError e) {
                logger.log(Level.SEVERE, "Something went wrong on xStats' thread", e);
            }
        };
    }

    /**
     * Lets any queued work run, then stops the thread, giving up after the given
     * number of seconds so a stuck save can't hold up shutting down. Anything
     * still running by then gets cut off.
     */
    public void stop(int waitSeconds) {
        // After this, new work is refused. A pending delayed task, such as a Collector save still
        // waiting, is dropped because of the policy set in the constructor.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(waitSeconds, TimeUnit.SECONDS)) {
                logger.warning("xStats' thread didn't finish within " + waitSeconds
                        + " seconds; stopping it.");
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt so the caller still sees it.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
