// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.RegionScheduler: only what xStats calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** Tasks on the thread owning a location; the stand-in has one region, the server thread. */
public interface RegionScheduler {
    void execute(Plugin plugin, Location location, Runnable run);

    ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks);
}
