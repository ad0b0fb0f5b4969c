package co.callavan.xstats.api;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/** One row of a leaderboard. */
public record LeaderboardEntry(int rank, @NotNull UUID player, @NotNull String name, long value) {
}
