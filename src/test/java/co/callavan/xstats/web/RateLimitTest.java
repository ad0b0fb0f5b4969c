package co.callavan.xstats.web;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RateLimitTest {

    private final AtomicLong clock = new AtomicLong(120_000);

    @Test
    void eachKeyGetsItsLimitPerClockMinute() {
        RateLimit limit = new RateLimit(2, clock::get);
        assertTrue(limit.allow("a"));
        assertTrue(limit.allow("a"));
        assertFalse(limit.allow("a"));
        assertFalse(limit.allow("a"));
        assertTrue(limit.allow("b"));
        // The window is the clock's minute, not a minute from the first request.
        clock.set(179_999);
        assertFalse(limit.allow("a"));
        clock.set(180_000);
        assertTrue(limit.allow("a"));
        assertTrue(limit.allow("a"));
        assertFalse(limit.allow("a"));
    }

    @Test
    void aFullMapSweepsStaleKeysThenLetsNewKeysThrough() {
        RateLimit limit = new RateLimit(1, 2, clock::get);
        assertTrue(limit.allow("a"));
        assertTrue(limit.allow("b"));
        // Full with windows of this minute: a new key passes unthrottled and untracked, a known
        // one is still limited.
        assertTrue(limit.allow("c"));
        assertTrue(limit.allow("c"));
        assertFalse(limit.allow("a"));
        assertEquals(2, limit.tracked());
        // Next minute the stale windows are swept, so c is tracked and limited again.
        clock.addAndGet(60_000);
        assertTrue(limit.allow("c"));
        assertFalse(limit.allow("c"));
        assertEquals(1, limit.tracked());
    }

    @Test
    void retryAfterCountsToTheNextMinute() {
        RateLimit limit = new RateLimit(1, clock::get);
        assertEquals(60, limit.retryAfter());
        clock.set(125_000);
        assertEquals(55, limit.retryAfter());
        clock.set(179_999);
        assertEquals(1, limit.retryAfter());
    }
}
