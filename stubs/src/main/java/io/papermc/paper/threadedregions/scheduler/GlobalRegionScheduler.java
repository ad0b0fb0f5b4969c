// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler: only what xStats calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Tasks on the server thread: execute and run at the next tick, runDelayed after the ticks given. */
public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable run);

    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);
}
