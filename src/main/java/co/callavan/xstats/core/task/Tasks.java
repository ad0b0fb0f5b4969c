package co.callavan.xstats.core.task;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The schedulers a plug-in's work runs on. Folia runs each player on their own region, so work
 * that touches a player goes through the player's scheduler and the rest through the global one.
 */
public final class Tasks {

    private final Plugin plugin;

    public Tasks(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Runs off the server's threads, as soon as it can. */
    public void async(Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    /**
     * Runs where the sender may be spoken to: a player's own scheduler, or the global one for the
     * console. A player who has left by then is skipped.
     */
    public void sender(CommandSender sender, Runnable task) {
        if (sender instanceof Player player) player.getScheduler().run(plugin, t -> task.run(), null);
        else global(task);
    }

    /** Runs on the global region, for server-wide state such as the ban list. */
    public void global(Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    /** Runs off the server's threads every {@code period}, the first time after {@code initialDelay}. */
    public ScheduledTask asyncRepeating(Runnable task, Duration initialDelay, Duration period) {
        return Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(),
                initialDelay.toMillis(), period.toMillis(), TimeUnit.MILLISECONDS);
    }
}
