/*
 * Covers the config file written on first start, /xstats reload and the update checker. A local
 * HTTP server on a loopback port answers /latest with the version held in latest and counts each
 * request. Its address goes into every config this class writes, through start and the reload
 * helper. Tests rewrite config.yml by reloading, then check replies, log warnings, the rewritten
 * file, whether anything answers on a port, and whether the collector object is kept or replaced.
 */
package co.callavan.xstats;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.*;

class ReloadTest extends ServerTest {
    static HttpServer versions;
    /**
     * Written by the test thread and read by the HTTP server's handler thread.
     */
    static volatile String latest = "1.0.1";
    static final AtomicInteger asked = new AtomicInteger();
    static String checker;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free loopback port.
        versions = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        versions.createContext("/latest", exchange -> {
            byte[] body = latest.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted only after the reply is closed, so once asked grows the plugin has been sent
            // the version.
            asked.incrementAndGet();
        });
        versions.start();
        checker = "update-checker: {enabled: true, url: http://127.0.0.1:" + versions.getAddress().getPort() + "/latest}\n";
        start(checker);
    }

    @AfterAll
    static void stopVersions() {
        versions.stop(0);
    }

    @Test
    void firstStartWritesConfigAndReloadAppliesEdits() throws Exception {
        String written = Files.readString(config());
        // The first start writes a commented default config, including its stats and version.
        assertTrue(written.startsWith("# xStats: player stats"), written);
        for (String part : List.of("# Apply changes with /xstats reload.", "  # Places each in-world board shows.\n    lines: 10",
                "    accent: \"#3ec407\"", "\n  raids_won:\n    name: \"Raids won\"", "\nversion: 1\n")) {
            assertTrue(written.contains(part), part);
        }
        // Kept to tell later whether a reload rebuilt the collector.
        var collector = xstats.collector();
        int port = freePort();
        // The website is off by default, so nothing answers on the port.
        assertEquals(-1, get(port));

        // One reload changes the message prefix, an error message, both commands, the stat set,
        // the save interval and the website.
        assertTrue(reload("""
                theme: {prefix: "[S] "}
                messages: {unknown-stat: "<prefix>No <stat>; try <stats>"}
                commands: {stats: {enabled: false}, leaderboard: {aliases: [top]}}
                stats:
                  kills: {name: Foes felled, source: player_kills}
                  fish: {name: Fish, source: fish_caught}
                collecting: {save-every-minutes: 7}
                web: {enabled: true, bind: 127.0.0.1, port: %d}
                """.formatted(port)).contains("[S] Reloaded config.yml."));
        // The unknown-stat reply lists only the two stats now configured.
        run(console(), "top nope", "[S] No nope; try kills, fish");
        // The alias top reaches the renamed stat's board as foes_felled, which has no entries yet.
        run(console(), "top foes_felled", "[S] Nobody's on this leaderboard yet.");
        // /stats is disabled, and lb no longer exists, so the configured alias list replaced the
        // old one.
        run(console(), "stats", "Unknown command");
        run(console(), "lb kills", "Unknown command");
        // A new collector after this reload.
        assertNotSame(collector, xstats.collector());
        assertEquals(200, get(port));

        // An empty config brings back the defaults: no website and the default stats.
        reload("");
        assertEquals(-1, get(port));
        run(console(), "lb nope", "There's no stat called nope");
    }

    @Test
    void badValuesFallBackToTheirDefaultsWithAWarning() throws Exception {
        reload("""
                stats: {kills: {source: player_kills, decimals: 9}}
                web: {branding: {accent: green}}
                storage: {type: postgres}
                collecting: {save-every-minutes: soon}
                leaderboards: {per-page: 31, size: 2}
                """);
        // Each warning names the key, the bad value, the rule it breaks and the default used
        // instead.
        for (String warning : List.of("stats.kills.decimals 9 is out of range 0 to 4. Using the default: 0.",
                "web.branding.accent \"green\" isn't a colour written as #RRGGBB, such as #3EC407. Using the default: #3ec407.",
                "storage.type \"postgres\" isn't one of sqlite, mysql. Using the default: sqlite.",
                "collecting.save-every-minutes \"soon\" isn't a whole number. Using the default: 5.",
                "leaderboards.per-page 31 is out of range 1 to 30. Using the default: 10.",
                "leaderboards.size 2 is out of range 3 to 1000. Using the default: 100.")) {
            assertTrue(server.log().stream().anyMatch(line -> line.contains("WARNING: config.yml: " + warning)), warning);
        }
        String written = Files.readString(config());
        // The defaults replace the bad values in the file as well.
        for (String part : List.of("decimals: 0", "accent: \"#3ec407\"", "type: sqlite", "save-every-minutes: 5",
                "per-page: 10", "size: 100")) {
            assertTrue(written.contains(part), part);
        }
    }

    @Test
    void updateCheckerSaysWhenANewerVersionIsOut() throws Exception {
        // The plugin runs 1.0.0 and the local server answers 1.0.1, so the notice is logged.
        await(() -> logged("xStats 1.0.1 is out; this server runs 1.0.0."));
        // Neither "1.0" nor "0.10.12" is newer than 1.0.0.
        for (String older : List.of("1.0", "0.10.12")) {
            latest = older;
            int before = asked.get();
            server.stop();
            // Restarting in the same folder runs a new check at enable.
            start(server.folder(), checker);
            await(() -> asked.get() > before);
            // The answer is logged as soon as it comes, if at all.
            Thread.sleep(300);
            assertFalse(logged(" is out;"), older);
        }
    }

    @Test
    void refusalsNumbersAndUsage() throws Exception {
        reload("messages: {error: {no-permission: \"<prefix>Staff only.\"}}");
        StandInPlayer pat = server.join("Pat");
        run(pat, "xstats status", "» Staff only.");
        run(pat, "xstats", "» Staff only.");
        // The console can't add a board.
        run(console(), "xstats board add kills", "Only players in the game can do that.");
        run(console(), "xstats board remove 0", "0 isn't a number from 1 to 2147483647.");
        run(console(), "xstats board remove two", "two isn't a number from 1 to 2147483647.");
        // x must lie from -30000000 to 30000000, so 4e7, 40000000, is refused.
        run(console(), "xstats board add kills all world 4e7 64 0", "4e7 isn't a number from -30000000 to 30000000.");
        // NaN is not a number within y's range of -2048 to 4096.
        run(console(), "xstats board add kills all world 0 NaN 0", "NaN isn't a number from -2048 to 4096.");
        String usage = "Usage: /xstats <status|save|import|board|web|reload>";
        run(console(), "xstats", usage);
        run(console(), "xstats nope", usage);
        run(console(), "xstats board", "Usage: /xstats board <add|list|remove>");
        run(console(), "xstats board remove", "Usage: /xstats board remove <id>");
        // yearly is not a period, so the full usage line is shown.
        run(console(), "xstats board add kills yearly",
                "Usage: /xstats board add <stat> [daily|weekly|monthly|all] [<world> <x> <y> <z>]");
    }

    @Test
    void modulesAreKeptRebuiltOrRetriedByKey() throws Exception {
        String web = "web: {enabled: true, bind: 127.0.0.1, port: %d}\n";
        int port;
        // The socket holds the port during the reload, so the website can't bind to it.
        try (ServerSocket taken = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = taken.getLocalPort();
            reload(web.formatted(port));
            assertTrue(logged("Couldn't start the stats website on 127.0.0.1:" + port));
        }
        // A web server that failed is tried again by a reload of the same config.
        reload(web.formatted(port));
        assertEquals(200, get(port));
        var collector = xstats.collector();
        reload(web.formatted(port));
        // Reloading an identical config keeps the collector.
        assertSame(collector, xstats.collector());
        // The website's start is logged once, so the third reload left the running website in
        // place.
        assertEquals(1, server.log().stream().filter(line -> line.contains("website is on 127.0.0.1:" + port)).count());
        assertEquals(200, get(port));

        int moved = freePort();
        // Changing the port and exclude-banned brings a new collector and moves the website off
        // the old port.
        reload(web.formatted(moved) + "leaderboards: {exclude-banned: false}");
        assertNotSame(collector, xstats.collector());
        assertEquals(-1, get(port));
        assertEquals(200, get(moved));
    }

    private static Path config() {
        return server.folder().resolve("plugins/xStats/config.yml");
    }

    /** Reloads with the YAML, the update checker asking the local server. */
    static List<String> reload(String yaml) throws IOException {
        // The checker block is appended each time, so every reload keeps asking the local server.
        return ServerTest.reload(yaml + "\n" + checker);
    }

    private static boolean logged(String text) {
        return server.log().stream().anyMatch(line -> line.contains(text));
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** The status of GET /api on the port, or -1 when nothing answers there. */
    private static int get(int port) throws InterruptedException {
        // HttpClient is AutoCloseable, so the client is closed after each call.
        try (HttpClient client = HttpClient.newHttpClient()) {
            return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api")).build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode();
        } catch (IOException refused) {
            return -1;
        }
    }
}
