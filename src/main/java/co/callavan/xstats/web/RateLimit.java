package co.callavan.xstats.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * A fixed-window counter, keyed by whatever the caller passes.
 *
 * <p>The map is bounded. When it fills, the stale windows get swept first; if it is STILL full, new keys are let through unthrottled rather than evicting an existing one (evicting one would forget a well-behaved client's count).
 */
final class RateLimit {

    static final int MAX_TRACKED = 10_000;

    private record Window(long minute, int count) {
    }

    private final int perMinute;
    private final int maxTracked;
    private final LongSupplier clock;
    private final Map<String, Window> windows = new ConcurrentHashMap<>();
    private final AtomicLong swept = new AtomicLong(-1L);

    /** A limit of {@code perMinute} requests per key per minute. */
    RateLimit(int perMinute, LongSupplier clock) {
        this(perMinute, MAX_TRACKED, clock);
    }

    RateLimit(int perMinute, int maxTracked, LongSupplier clock) {
        this.perMinute = perMinute;
        this.maxTracked = maxTracked;
        this.clock = clock;
    }

    /** Counts this request and answers whether it is still allowed. */
    boolean allow(String key) {
        // The clock is in milliseconds; 125_000 ms gives minute 2. Windows are whole clock
        // minutes, not a minute from a key's first request.
        long minute = clock.getAsLong() / 60_000;
        // getAndSet lets only the first caller in a new minute sweep, so a full map is swept at
        // most once per minute however many threads hit it.
        if (windows.size() >= maxTracked && swept.getAndSet(minute) != minute) {
            windows.values().removeIf(window -> window.minute() != minute);
        }
        // Keys already tracked are still counted here; only new keys pass unchecked.
        if (windows.size() >= maxTracked && !windows.containsKey(key)) {
            return true;
        }
        Window current = windows.compute(key, (ip, window) -> {
            return window == null || window.minute() != minute ? new Window(minute, 1) : new Window(minute, window.count() + 1);
        });
        return current.count() <= perMinute;
    }

    int tracked() {
        return windows.size();
    }

    /** Seconds until the current window rolls over: how long a throttled client should wait. */
    long retryAfter() {
        // At 125_000 ms, 125 % 60 = 5, so the answer is 55. The result runs from 1 to 60 and is
        // never 0.
        return 60 - (clock.getAsLong() / 1000) % 60;
    }
}
