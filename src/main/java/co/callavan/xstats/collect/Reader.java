package co.callavan.xstats.collect;

import co.callavan.xstats.data.Event;
import co.callavan.xstats.stat.Catalog;
import co.callavan.xstats.stat.StatDef;

import java.util.Arrays;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Reads one player's stats off the server into a sample.
 *
 * <p>Run on the player's own scheduler, because that's where their data may be
 * touched on Folia.</p>
 */
public final class Reader {

    /**
     * Checked on every read and carried on the sample, so a change of permission counts from the
     * next read.
     */
    public static final String EXCLUDE = "xstats.leaderboard.exclude";

    private final Catalog catalog;
    private final Logger logger;

    /**
     * Volatile because reads run on many players' schedulers, which are separate threads on Folia.
     */
    private volatile boolean placeholderFailed;

    public Reader(Catalog catalog, Logger logger) {
        this.catalog = catalog;
        this.logger = logger;
    }

    /** Reads a player's current totals. Has to be called from their own scheduler. */
    public Event.Sample read(Player player, boolean leaving, boolean placeholders) {
        // One snapshot for the whole read, so the array width and the stat indexes always agree
        // even if the catalog is reloaded meanwhile.
        var snapshot = catalog.snapshot();
        var totals = new long[snapshot.width()];
        // Anything without a value is left at NOT_READ rather than zero.
        Arrays.fill(totals, Event.Sample.NOT_READ);

        // Asked once, so the answer can't change partway through the loop.
        var usePapi = placeholders && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");

        for (var stat : snapshot.stats()) {
            switch (stat.source()) {
                case StatDef.Vanillas vanillas -> {
                    var total = 0L;
                    // A stat built from several counters is their sum.
                    for (var reader : vanillas.readers()) {
                        total += reader.read(player);
                    }
                    totals[stat.index()] = total;
                }
                case StatDef.Placeholder placeholder -> {
                    if (usePapi) {
                        var value = placeholder(player, placeholder.placeholder(), stat.decimals());
                        if (value != null) {
                            totals[stat.index()] = value;
                        }
                    }
                }
                // Custom and Tracked stats aren't read off the server, so they stay at
                // NOT_READ.
                case StatDef.Custom ignored -> {
                }
                case StatDef.Tracked ignored -> {
                }
            }
        }

        var location = player.getLocation();
        return new Event.Sample(player.getUniqueId(), player.getName(),
                System.currentTimeMillis(), totals,
                location.getYaw(), location.getPitch(),
                player.hasPermission(EXCLUDE), leaving);
    }

    /**
     * Runs the expression against the player and reads a number off the result.
     *
     * <p>An expression that comes back unchanged reads as no value. If filling in
     * throws, every placeholder stat is skipped until the next reload.</p>
     */
    private Long placeholder(Player player, String template, int decimals) {
        if (placeholderFailed) {
            return null;
        }
        try {
            var filled = PlaceholderHook.fill(player, template);
            // Without the unchanged check, an unknown placeholder such as "%foo_2%" would come
            // back as-is and read as 2.
            return filled.equals(template) ? null : Numbers.parse(filled, decimals);
        } catch (RuntimeException | LinkageError e) {
            // Checked first so repeated failures don't flood the log with the same warning.
            if (!placeholderFailed) {
                placeholderFailed = true;
                logger.warning("Couldn't fill in " + template + " for a stat: " + e
                        + ". Placeholder stats are skipped until the next reload.");
            }
            return null;
        }
    }

    /** Clears the placeholder failure, so a reload retries placeholders. */
    public void reset() {
        placeholderFailed = false;
    }
}
