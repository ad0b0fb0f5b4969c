package co.callavan.xstats.data;

import co.callavan.xstats.api.Period;

import java.util.Arrays;
import java.util.BitSet;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Everything held about one player: identity, flags, all-time stat values
 * and the current day, week and month buckets.
 */
public final class PlayerRecord {

    /** The names accepted as player names. */
    public static final Pattern NAME = Pattern.compile("[\\w.*+~-]{1,16}");

    /**
     * Has no slots, so sharing it is harmless. Every write path first copies to a wider array.
     */
    private static final long[] NONE = new long[0];

    public final UUID id;

    volatile String name;

    volatile int dbId;

    volatile boolean hidden;

    volatile boolean excluded;

    volatile long firstJoin;

    volatile long lastSeen;

    /** All-time values, indexed by stat. */
    volatile long[] values = NONE;

    /**
     * Key -1 marks an empty bucket, so get() returns zero until a real period is added.
     */
    volatile Bucket day = new Bucket(-1, NONE);
    volatile Bucket week = new Bucket(-1, NONE);
    volatile Bucket month = new Bucket(-1, NONE);

    long[] local;

    long[] raw;

    boolean localLoaded;

    boolean rowChanged;

    final BitSet changed = new BitSet();

    long[] pendingDaily = NONE;
    float yaw;
    float pitch;
    boolean looked;
    long lastSample;
    long lastRead;

    boolean hidePending;

    volatile boolean online;

    long playMillis;

    public PlayerRecord(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public String name() { return name; }

    public int dbId() { return dbId; }

    public boolean hidden() { return hidden; }

    public boolean excluded() { return excluded; }

    public long firstJoin() { return firstJoin; }

    public long lastSeen() { return lastSeen; }

    public boolean online() { return online; }

    /** The all-time value of a stat; zero for a stat past the end. */
    public long value(int stat) {
        // Read once so the length check and the read use the same array.
        long[] values = this.values;
        return stat < values.length ? values[stat] : 0;
    }

    /** The value of a stat for the period containing the given day. */
    public long value(int stat, Period period, Calendar calendar, int day) {
        return switch (period) {
            case ALL -> value(stat);
            case DAILY -> this.day.get(calendar.key(period, day), stat);
            case WEEKLY -> week.get(calendar.key(period, day), stat);
            case MONTHLY -> month.get(calendar.key(period, day), stat);
        };
    }

    /** Grows the per-stat arrays to at least the given width. */
    void ensureWidth(int width) {
        if (values.length < width) values = Arrays.copyOf(values, width);
        if (local != null && local.length < width) {
            local = Arrays.copyOf(local, width);
            // New raw slots start at -1, as in startLocal.
            long[] grown = Arrays.copyOf(raw, width);
            Arrays.fill(grown, raw.length, width, -1L);
            raw = grown;
        }
        if (pendingDaily.length < width) pendingDaily = Arrays.copyOf(pendingDaily, width);
    }

    /** Starts the session arrays, with every raw value at -1. */
    void startLocal(int width) {
        local = new long[width];
        raw = new long[width];
        Arrays.fill(raw, -1L);
        localLoaded = true;
    }

    /** Adds to one period's bucket, opening a fresh one when the key has moved past it. */
    void addPeriod(Period period, int key, int stat, long amount, int width) {
        Bucket bucket = switch (period) {
            case DAILY -> day;
            case WEEKLY -> week;
            case MONTHLY -> month;
            // All-time values live in the values array, not in a bucket.
            case ALL -> throw new IllegalArgumentException();
        };

        // A different key starts a fresh array. The old period's counts are dropped, not carried
        // over.
        long[] values = bucket.key() == key ? bucket.values() : new long[width];
        // width must be greater than stat, or the write below fails.
        if (values.length <= stat) values = Arrays.copyOf(values, width);
        // When the key matches and the array was wide enough, this writes into the published
        // bucket's array in place.
        values[stat] += amount;

        // The existing bucket already holds the new count, so no new Bucket is published.
        if (bucket.key() == key && bucket.values() == values) return;

        Bucket next = new Bucket(key, values);
        switch (period) {
            case DAILY -> day = next;
            case WEEKLY -> week = next;
            case MONTHLY -> month = next;
            default -> { }
        }
    }

    void setBucket(Period period, Bucket bucket) {
        switch (period) {
            case DAILY -> day = bucket;
            case WEEKLY -> week = bucket;
            case MONTHLY -> month = bucket;
            default -> throw new IllegalArgumentException();
        }
    }

}
