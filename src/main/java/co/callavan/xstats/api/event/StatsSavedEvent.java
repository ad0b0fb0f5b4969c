package co.callavan.xstats.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A save finished, fired off the main thread. */
public final class StatsSavedEvent extends Event {

    /**
     * Shared by every instance and returned by both handler getters, as Bukkit's event
     * registration expects.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final int players;
    private final long millis;

    public StatsSavedEvent(int players, long millis) {
        // Asynchronous, so it has to be called off the main thread. Bukkit throws otherwise.
        super(true);
        this.players = players;
        this.millis = millis;
    }

    /** How many players it saved. */
    public int getPlayers() {
        return players;
    }

    /** How long it took. */
    public long getMillis() {
        return millis;
    }

    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
