package co.callavan.xstats.collect;

import co.callavan.xstats.core.Module;
import co.callavan.xstats.core.task.Tasks;
import co.callavan.xstats.data.Engine;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntSupplier;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Reads every online player and saves the rows, on a repeating timer.
 *
 * <p>Reading happens on each player's own scheduler, because that's where Folia
 * lets a player's data be touched, spread over a few ticks. The save runs
 * afterwards on {@link Worker}. Players who join after that wait for the next
 * pass, and players who quit are read when they go.</p>
 */
public final class Collector implements Module {

    private final Plugin plugin;
    private final Tasks tasks;
    private final Worker worker;
    private final Engine engine;
    private final Reader reader;
    private final Duration every;
    private final IntSupplier perTick;
    private final boolean excludeBanned;
    private final Runnable afterSave;
    /**
     * Shared with whoever built this. A pass sets it to true, and only that pass's save, or a
     * failed start, sets it back, so two passes never overlap.
     */
    private final AtomicBoolean saving;

    private ScheduledTask task;

    public Collector(Plugin plugin, Tasks tasks, Worker worker, Engine engine, Reader reader,
            Duration every, IntSupplier perTick, boolean excludeBanned, AtomicBoolean saving, Runnable afterSave) {
        this.plugin = plugin;
        this.tasks = tasks;
        this.worker = worker;
        this.engine = engine;
        this.reader = reader;
        this.every = every;
        this.perTick = perTick;
        this.excludeBanned = excludeBanned;
        this.saving = saving;
        this.afterSave = afterSave;
    }

    @Override
    public void enable() {
        // The first pass waits one full interval; none runs straight away on enable.
        task = tasks.asyncRepeating(this::begin, every, every);
    }

    @Override
    public void disable() {
        task.cancel();
    }

    /** Reads every online player and saves them once the reads have all come in. */
    public void begin() {
        begin(() -> { });
    }

    /**
     * Begins one pass and runs {@code after} when it has finished, errors included.
     * It doesn't run at all if nothing could start - the storage isn't open yet, or
     * a pass is still going.
     *
     * @return whether a pass started
     */
    public boolean begin(Runnable after) {
        // The compareAndSet claims the pass. If storage isn't ready, the flag is never touched.
        if (!engine.ready() || !saving.compareAndSet(false, true)) {
            return false;
        }
        // The flag is cleared either by the scheduled save or by the finally below. If anything
        // throws before the save is scheduled, the finally clears it so later passes aren't locked
        // out for good.
        var started = false;
        try {
            var now = System.currentTimeMillis();
            var online = List.copyOf(Bukkit.getOnlinePlayers());
            // At least 1, so a zero or negative setting still reads one player a tick and the
            // division below can't be by zero.
            var perTick = Math.max(1, this.perTick.getAsInt());

            for (var i = 0; i < online.size(); i++) {
                var player = online.get(i);
                // With 20 per tick, players 0 to 19 are read at tick 1 and players 20 to 39 at
                // tick 2. A player's read is never run in the same tick.
                var slice = 1 + (i / perTick);
                player.getScheduler().runDelayed(plugin,
                        t -> engine.queue(reader.read(player, false, true)), null, slice);
            }

            if (excludeBanned) {
                // The ban list is read on the global scheduler rather than on this async thread.
                tasks.global(() -> engine.bannedPlayers(banned()));
            }

            // Wait until every slice has been read, plus a margin, in 50 ms ticks.
            var slices = (online.size() + perTick - 1) / perTick;
            var waitTicks = 2L + slices + 10;
            // The finally runs even if the save throws, so the flag is cleared and the caller
            // hears back whatever happens. Worker logs the throw.
            worker.schedule(() -> {
                try {
                    engine.save(now);
                    afterSave.run();
                } finally {
                    saving.set(false);
                    after.run();
                }
            }, waitTicks * 50);
            started = true;
            return true;
        } finally {
            if (!started) {
                saving.set(false);
            }
        }
    }

    /** The UUIDs on the server's ban list. */
    static Set<UUID> banned() {
        Set<UUID> banned = new HashSet<>();
        for (var ban : Bukkit.getBannedPlayers()) {
            banned.add(ban.getUniqueId());
        }
        return banned;
    }
}
