package co.callavan.xstats.collect;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/**
 * The call into PlaceholderAPI, kept in its own class so that running without
 * that plugin never loads it.
 */
final class PlaceholderHook {

    private PlaceholderHook() {
    }

    /** Runs the server's placeholders over the text, for the given player. */
    static String fill(Player player, String text) {
        // Reader only calls this once PlaceholderAPI is enabled. A failure to link this class is
        // caught there as a LinkageError.
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
