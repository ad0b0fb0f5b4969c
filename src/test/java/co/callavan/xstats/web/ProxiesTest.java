/*
 * Checks Proxies, which parses trusted proxy addresses or CIDR ranges and the header that carries
 * the client address. It then checks how a running WebServer uses them to pick the client that a
 * request's rate limit counts. Bad entries and bad header names are logged as warnings; bad
 * entries are dropped and a bad header falls back to FORWARDED_FOR. The logger here collects those
 * messages in warnings so they can be counted. The last test sends real requests to a local server
 * and reads 200 or 429 to tell which client address was counted.
 */
package co.callavan.xstats.web;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProxiesTest {

    /**
     * Filled by the handler below with one message per log record, and cleared between counts.
     */
    private final List<String> warnings = new ArrayList<>();
    private final Logger logger = Logger.getAnonymousLogger();

    {
        // Keeps records away from the parent handlers, so only this list sees them.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    @Test
    void trustedRangesMatchOnTheirPrefixBitsOnly() {
        // Entries are trimmed, a bare address stands for that single host, and both IPv4 and IPv6
        // are accepted.
        Proxies proxies = Proxies.of(List.of(" 10.0.0.0/8 ", "192.168.1.5", "172.16.0.0/12", "2001:db8::/32",
                "fe80::1"), null, logger);
        assertTrue(proxies.any());
        assertTrue(proxies.trusted("10.255.1.2"));
        assertFalse(proxies.trusted("11.0.0.1"));
        assertTrue(proxies.trusted("192.168.1.5"));
        assertFalse(proxies.trusted("192.168.1.6"));
        assertTrue(proxies.trusted("172.31.255.255"));
        assertFalse(proxies.trusted("172.32.0.0"));
        assertTrue(proxies.trusted("2001:db8:ffff::1"));
        assertFalse(proxies.trusted("2001:db9::1"));
        assertTrue(proxies.trusted("fe80::1"));
        // Hostnames are never resolved, and a missing address is never trusted.
        assertFalse(proxies.trusted("localhost"));
        // The cast picks the byte-array overload for the null case.
        assertFalse(proxies.trusted((byte[]) null));

        // A /0 covers its whole family and nothing of the other.
        Proxies all = Proxies.of(List.of("0.0.0.0/0"), "x-forwarded-for", logger);
        assertTrue(all.trusted("203.0.113.9"));
        // ::2 is an IPv6 address, so the IPv4 /0 does not cover it.
        assertFalse(all.trusted("::2"));
        assertFalse(Proxies.of(List.of(), "x-forwarded-for", logger).any());
    }

    @Test
    void badEntriesAndHeadersAreReportedAndIgnored() {
        // Five are bad: a hostname, a prefix over 32, a negative prefix, a non-numeric one and an
        // IPv6 prefix over 128; the valid /16 is still used.
        Proxies proxies = Proxies.of(List.of("proxy.example", "10.0.0.0/33", "10.0.0.0/-1", "10.0.0.0/x",
                "::1/129", "10.1.0.0/16"), " X-Real-IP ", logger);
        assertEquals(5, warnings.size(), warnings.toString());
        assertTrue(proxies.trusted("10.1.2.3"));
        assertFalse(proxies.trusted("10.2.0.0"));
        // The header name is trimmed and lower-cased.
        assertEquals("x-real-ip", proxies.header());
        warnings.clear();
        // Null, a space, a trailing colon and more than 64 characters each fall back to
        // FORWARDED_FOR, and each of the four logs a warning.
        for (String header : new String[] {null, "X Forwarded", "X-Forwarded-For:", "a".repeat(65)}) {
            assertEquals(Proxies.FORWARDED_FOR, Proxies.of(List.of(), header, logger).header());
        }
        assertEquals(4, warnings.size(), warnings.toString());
    }

    @Test
    void theClientAddressIsTakenFromTrustedProxiesOnly() throws Exception {
        // One request a minute per client: a 429 shows two requests landed in the same bucket.
        try (WebServer server = start(List.of("127.0.0.1"), "X-Forwarded-For")) {
            // A second request from the same client gets 429.
            assertEquals(200, get(server, "X-Forwarded-For", "203.0.113.5"));
            assertEquals(429, get(server, "X-Forwarded-For", "203.0.113.5"));
            // The chain is walked from the right past trusted hops.
            assertEquals(200, get(server, "X-Forwarded-For", "203.0.113.5, 203.0.113.6:4000, 127.0.0.1"));
            assertEquals(429, get(server, "X-Forwarded-For", "203.0.113.6"));
            // Without the header, or with an entry that isn't an address, the proxy itself counts.
            assertEquals(200, get(server, null, null));
            assertEquals(429, get(server, "X-Forwarded-For", "203.0.113.7, garbage"));
        }
        try (WebServer server = start(List.of("127.0.0.0/8"), "X-Real-IP")) {
            // Brackets and port are stripped from the IPv6 entry, and 2001:db8::2 shares its /64.
            assertEquals(200, get(server, "X-Real-IP", "[2001:db8::1]:443"));
            // A v6 client is limited by its /64.
            assertEquals(429, get(server, "X-Real-IP", "2001:db8::2"));
            // Only the configured header counts.
            assertEquals(200, get(server, "X-Forwarded-For", "203.0.113.5"));
            // The other header is ignored, so both requests count against the loopback peer.
            assertEquals(429, get(server, "X-Forwarded-For", "203.0.113.8"));
        }
        // From a peer that isn't trusted, the header is ignored.
        try (WebServer server = start(List.of("10.0.0.0/8"), "X-Forwarded-For")) {
            assertEquals(200, get(server, "X-Forwarded-For", "203.0.113.5"));
            assertEquals(429, get(server, "X-Forwarded-For", "203.0.113.9"));
        }
    }

    private WebServer start(List<String> trusted, String header) throws Exception {
        // The limit's windows are clock minutes: start well clear of the next one.
        while (System.currentTimeMillis() % 60_000 > 50_000) Thread.sleep(200);
        // Port 0 lets the system choose a free port, which is read back through server.port().
        var options = new WebServer.Options("127.0.0.1", 0, false, List.of(), 1, 4, trusted, header, "", false);
        return WebServer.start(options, null, getClass().getClassLoader(), logger);
    }

    private static int get(WebServer server, String header, String value) throws Exception {
        // Each request goes to /api on the loopback port the server reports.
        var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + "/api"));
        if (header != null) request.header(header, value);
        // NO_PROXY keeps any system proxy out of the way, so the server sees the loopback address
        // as the peer.
        try (HttpClient client = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build()) {
            return client.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
        }
    }
}
