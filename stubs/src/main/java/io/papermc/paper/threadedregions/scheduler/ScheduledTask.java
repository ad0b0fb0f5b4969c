// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask: only what xStats calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    CancelledState cancel();

    enum CancelledState {
        CANCELLED_BY_CALLER, CANCELLED_ALREADY, NEXT_RUNS_CANCELLED, ALREADY_EXECUTED
    }
}
