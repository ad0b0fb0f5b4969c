// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler: only what xStats calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Tasks that follow an entity. Null when the entity is gone already; a task whose entity goes
 * before it runs runs retired instead (if given).
 */
public interface EntityScheduler {
    @Nullable ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired);

    @Nullable ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired, long delayTicks);
}
