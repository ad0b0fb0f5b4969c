/*
 * Tells Bukkit listeners that one stat's board at one period has a new leader, carrying the
 * previous leader, the new leader with their name, and the value. Bukkit finds handlers through
 * the static getHandlerList, which returns the same shared list as getHandlers.
 */
package co.callavan.xstats.api.event;

import co.callavan.xstats.api.Period;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A board got a new leader, fired off the main thread. */
public final class LeaderboardChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String stat;
    private final Period period;
    /**
     * Can be null, as the constructor's annotation allows, so listeners must handle a missing
     * previous leader.
     */
    private final UUID previous;
    private final UUID leader;
    private final String leaderName;
    private final long value;

    public LeaderboardChangeEvent(@NotNull String stat, @NotNull Period period, @Nullable UUID previous,
                                  @NotNull UUID leader, @NotNull String leaderName, long value) {
        // Passing true marks the event asynchronous, so it must be called off the main thread, and
        // Bukkit rejects it otherwise.
        super(true);
        this.stat = stat;
        this.period = period;
        this.previous = previous;
        this.leader = leader;
        this.leaderName = leaderName;
        this.value = value;
    }

    public @NotNull String getStat() {
        return stat;
    }

    public @NotNull Period getPeriod() {
        return period;
    }

    public @Nullable UUID getPrevious() {
        return previous;
    }

    public @NotNull UUID getLeader() {
        return leader;
    }

    public @NotNull String getLeaderName() {
        return leaderName;
    }

    public long getValue() {
        return value;
    }

    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
