package co.callavan.xstats.data;

import java.util.UUID;

/**
 * A change for one player, waiting to be saved.
 */
public sealed interface Event {

    /**
     * Inbox orders, merges and holds events per player by this id, so it must not be null.
     */
    UUID player();

    /** Adds an amount to a stat. */
    record Increment(UUID player, String stat, long amount) implements Event { }

    /**
     * Sets a stat to a value.
     *
     * @param first the first value set in this run of merged sets
     * @param rise the total upward movement across the merged sets
     */
    record Set(UUID player,
               String stat,
               long first,
               long value,
               long rise) implements Event {
        /**
         * A single set: first and value are equal and rise is zero. Inbox merges only this form.
         */
        public Set(UUID player, String stat, long value) {
            this(player, stat, value, value, 0L);
        }
    }

    /**
     * A sample of a player's state.
     *
     * @param raw the raw stat values read
     * @param quit whether the player is leaving
     */
    record Sample(UUID player,
                  String name,
                  long at,
                  long[] raw,
                  float yaw,
                  float pitch,
                  boolean excluded,
                  boolean quit) implements Event {
        /** Marks a raw value that was not read. */
        public static final long NOT_READ = Long.MIN_VALUE;
    }

    /** A player joining. */
    record Joined(UUID player, String name, long at, long firstPlayed, float yaw, float pitch) implements Event { }
}
