package co.callavan.xstats.data;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Queue of events waiting to be saved. Consecutive increments or plain sets
 * of the same stat for one player are merged into a single queued entry;
 * any other event for that player ends the merging, so order is kept.
 *
 * When applying fails for a player, that player's events are held, in order,
 * and retried on the next drain before anything newer of theirs.
 */
final class Inbox {

    /** Queue size at which a warning is logged. */
    static final int WARN_AT = 100_000;
    /** Queue size past which new changes are dropped. */
    static final int LIMIT = 1_000_000;

    private final Logger logger;
    private final int limit;
    private final int warnAt;

    /** Applies one event to storage. */
    interface Apply { void apply(Event event) throws SQLException; }

    private sealed interface Slot permits Fixed, Pending { }

    private record Fixed(Event event) implements Slot { }

    /** A queued entry that later increments or sets of the same stat still merge into. */
    private static final class Pending implements Slot {
        final UUID player;
        final String stat;
        final boolean set;
        final long first;
        long value;
        long rise;

        Pending(UUID player, String stat, boolean set, long first) {
            this.player = player;
            this.stat = stat;
            this.set = set;
            this.first = first;
            this.value = first;
        }
    }

    /**
     * Filled from any thread; emptied only by drain.
     */
    private final ConcurrentLinkedQueue<Slot> queue = new ConcurrentLinkedQueue<>();
    /** Per player, the still-open pending entry of each stat. */
    private final Map<UUID, Map<String, Pending>> tails = new ConcurrentHashMap<>();
    /**
     * Counts queued and held events alike. It drops only after a successful apply, so a failing
     * database still pushes the count toward the limit.
     */
    private final AtomicInteger size = new AtomicInteger();
    private final AtomicLong dropped = new AtomicLong();

    /** Only touched from the draining thread, so this needs no lock. */
    private final Map<UUID, ArrayDeque<Event>> held = new LinkedHashMap<>();

    Inbox(Logger logger) {
        this(logger, LIMIT, WARN_AT);
    }

    Inbox(Logger logger, int limit, int warnAt) {
        this.logger = logger;
        this.limit = limit;
        this.warnAt = warnAt;
    }

    int size() { return size.get(); }

    long dropped() { return dropped.get(); }

    /** How many players have events held after a failure. */
    int held() { return held.size(); }

    void add(Event event) {
        switch (event) {
            case Event.Increment increment -> merge(increment.player(), increment.stat(), false, increment.amount());
            // A Set that already carries merged history is queued as a fixed event. Merging into
            // it would lose its first value and rise.
            case Event.Set set when set.first() == set.value() && set.rise() == 0 ->
                merge(set.player(), set.stat(), true, set.value());
            // Any other event closes the player's open entries so later ones queue behind it.
            default -> tails.compute(event.player(), (player, open) -> { enqueue(new Fixed(event)); return null; });
        }
    }

    private void merge(UUID player, String stat, boolean set, long value) {
        // compute locks this player's entry, so merges, take() and fixed enqueues for one player
        // run one at a time. A merge cannot land in an entry that is being taken.
        tails.compute(player, (uuid, map) -> {
            Map<String, Pending> byStat = map != null ? map : new HashMap<>();
            Pending open = byStat.get(stat);

            // Merge into the open entry when it is of the same kind.
            if (open != null && open.set == set) {
                // Sets keep the last value and add up upward moves only. Sets of 5, 3, 8 give
                // first 5, value 8, rise 5. Increments add up, capped on overflow.
                if (set) {
                    open.rise = saturatedAdd(open.rise, Math.max(0, value - open.value));
                    open.value = value;
                }
                else open.value = saturatedAdd(open.value, value);
                return byStat;
            }

            // Otherwise queue a new entry; it only becomes the open one if it was queued.
            Pending next = new Pending(uuid, stat, set, value);
            // A dropped entry does not become the open one, so the next change for that stat tries
            // to queue again.
            if (enqueue(next)) byStat.put(stat, next);
            // Empty maps are removed so players with nothing open leave no entry behind.
            return byStat.isEmpty() ? null : byStat;
        });
    }

    /** Adds two values, capping at {@link Long#MAX_VALUE} on overflow. */
    private static long saturatedAdd(long a, long b) {
        long sum = a + b;
        // The sum has overflowed when its sign differs from the signs of both operands.
        return ((a ^ sum) & (b ^ sum)) < 0 ? Long.MAX_VALUE : sum;
    }

    private boolean enqueue(Slot slot) {
        // The slot is counted before the limit check, so two concurrent adders cannot both pass
        // it. The count is given back on a drop.
        int now = size.incrementAndGet();
        if (now > limit) {
            size.decrementAndGet();
            // Only the first drop is logged; later ones are only counted.
            if (dropped.getAndIncrement() == 0) {
                logger.severe(limit + " stat changes are waiting to be saved, so new ones are being dropped."
                + " Check the database; /xstats status shows how many were missed.");
            }
            return false;
        }
        queue.add(slot);
        // Logged only when the size reaches exactly warnAt, not on every add above it.
        if (now == warnAt) {
            logger.warning(warnAt + " stat changes are waiting to be saved: the database is slow or can't be reached.");
        }
        return true;
    }

    private Event take(Slot slot) {
        return switch (slot) {
            case Fixed fixed -> fixed.event();
            case Pending pending -> {
                Event[] out = new Event[1];
                // Close the entry and read its final value atomically with merges.
                tails.compute(pending.player, (player, map) -> {
                    // The entry is removed only if it is still this one. A newer open entry stays
                    // to collect later changes.
                    if (map != null && map.get(pending.stat) == pending) map.remove(pending.stat);
                    out[0] = pending.set ? new Event.Set(player, pending.stat, pending.first, pending.value, pending.rise)
                                         : new Event.Increment(player, pending.stat, pending.value);
                    // The player's map is dropped once nothing is open, matching merge().
                    return map == null || map.isEmpty() ? null : map;
                });
                yield out[0];
            }
        };
    }

    /**
     * Applies held events first, then everything queued. A player whose event
     * fails is held, and their later events queue behind it. Returns the
     * first failure, or null.
     */
    SQLException drain(Apply sink) {
        SQLException first = null;

        Iterator<Map.Entry<UUID, ArrayDeque<Event>>> it = held.entrySet().iterator();
        while (it.hasNext()) {
            ArrayDeque<Event> backlog = it.next().getValue();
            try {
                while (!backlog.isEmpty()) {
                    // The event is peeked and removed only after it applies, so a failing event
                    // stays first in line for the next drain.
                    sink.apply(backlog.peekFirst());
                    backlog.pollFirst();
                    size.decrementAndGet();
                }
                it.remove();
            } catch (SQLException e) {
                // The rest of this player's backlog waits. Other held players are still tried.
                first = first == null ? e : first;
            }
        }

        Slot slot;
        while ((slot = queue.poll()) != null) {
            Event event = take(slot);
            ArrayDeque<Event> backlog = held.get(event.player());
            // A player with a backlog gets new events appended, never applied ahead of it, so
            // their order is kept.
            if (backlog != null) { backlog.addLast(event); continue; }

            try {
                sink.apply(event);
                size.decrementAndGet();
            } catch (SQLException e) {
                // The first failure starts this player's backlog. Their later events in this drain
                // pile up behind it.
                held.computeIfAbsent(event.player(), player -> new ArrayDeque<>()).addLast(event);
                first = first == null ? e : first;
            }
        }
        return first;
    }
}
