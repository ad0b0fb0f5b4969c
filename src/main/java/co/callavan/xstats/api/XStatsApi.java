package co.callavan.xstats.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/** The way in for every other plugin: get it, register stats, read the board. */
public interface XStatsApi {

    /** Pulls the api out of the services manager, throwing when xStats isn't enabled. */
    static @NotNull XStatsApi get() {
        // load gives null when no provider has registered the service. This turns that null into
        // an exception that tells the caller what to do.
        XStatsApi api = Bukkit.getServicesManager().load(XStatsApi.class);
        if (api == null) {
            // Callers that only softdepend must check for xStats before calling this, because
            // get() throws rather than returning null.
            throw new IllegalStateException("xStats isn't enabled. Add it to depend (or softdepend and check first).");
        }
        return api;
    }

    /** Every stat that's registered. */
    @NotNull List<StatInfo> getStats();

    /** One stat by id. */
    @NotNull Optional<StatInfo> getStatInfo(@NotNull String id);

    /** A player's value for one stat at one period. */
    long getStat(@NotNull UUID player, @NotNull String stat, @NotNull Period period);

    /** Where a player sits on the board for one stat at one period. */
    int getRank(@NotNull UUID player, @NotNull String stat, @NotNull Period period);

    /** The top of one board. */
    @NotNull List<LeaderboardEntry> getTop(@NotNull String stat, @NotNull Period period, int limit);

    /** Everything stored about a player, if anything. */
    @NotNull CompletableFuture<Optional<StatsProfile>> getProfile(@NotNull UUID player);

    /** Whether a player's stats are private. */
    boolean isPrivate(@NotNull UUID player);

    /** Registers a stat and hands back something to bump it with. */
    @NotNull CustomStat registerStat(@NotNull Plugin plugin, @NotNull String id, @NotNull String name, @NotNull StatUnit unit);

    /** As {@link #registerStat(Plugin, String, String, StatUnit)}, but with the say over whether its value is the latest one set rather than counted up. */
    @NotNull CustomStat registerStat(@NotNull Plugin plugin, @NotNull String id, @NotNull String name,
                                @NotNull StatUnit unit, boolean latest);

    /** Adds a block to every player's profile page. */
    void registerProfileSection(@NotNull Plugin plugin, @NotNull String id, @NotNull String title,
                          @NotNull ProfileSectionProvider provider);

    /** Takes out a block. */
    void unregisterProfileSection(@NotNull Plugin plugin, @NotNull String id);
}
