/*
 * Turns joins and quits into engine events. Each join queues a Joined record carrying the player's
 * first-played time and facing. Each quit queues a full Reader sample flagged as leaving, with
 * placeholders on, so a player who leaves between collector passes still has their totals saved.
 */
package co.callavan.xstats.collect;

import co.callavan.xstats.core.ListenerModule;
import co.callavan.xstats.data.Engine;
import co.callavan.xstats.data.Event;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Joins and quits: records each join and reads each player as they leave.
 */
public final class Sessions extends ListenerModule {

    private final Engine engine;
    private final Reader reader;

    public Sessions(Plugin plugin, Engine engine, Reader reader) {
        super(plugin);
        this.engine = engine;
        this.reader = reader;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        var player = event.getPlayer();
        var location = player.getLocation();
        engine.queue(new Event.Joined(
                player.getUniqueId(),
                player.getName(),
                System.currentTimeMillis(),
                player.getFirstPlayed(),
                location.getYaw(), location.getPitch()));
    }

    /**
     * MONITOR is Bukkit's last priority, so the sample is read after every other quit listener has
     * run.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        engine.queue(reader.read(event.getPlayer(), true, true));
    }
}
