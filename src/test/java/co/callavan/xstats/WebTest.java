/*
 * Starts one server with the website on a free loopback port. The config sets branding with a logo
 * file, one CORS origin, 10 requests a minute and a trusted proxy on the loopback address. A
 * non-image file also sits in the web folder. Steve, with 7 kills and public, and Alex, with 9
 * kills and private, are saved before the tests. Every request goes through send with an
 * X-Forwarded-For address from next, so each request lands in a new rate-limit bucket unless a
 * test reuses one address. Tests cover /xstats web test and export, served files, API JSON, 404s,
 * methods, caching, gzip, CORS and the rate limit. A headless browser test runs only where one is
 * installed.
 */
package co.callavan.xstats;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.Statistic;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class WebTest extends ServerTest {

    /**
     * The smallest SVG, so the served logo can be compared byte for byte.
     */
    static final String LOGO = "<svg xmlns=\"http://www.w3.org/2000/svg\"/>";
    /**
     * NO_PROXY keeps system proxy settings from diverting loopback requests.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();
    /**
     * clients counts the addresses next has handed out.
     */
    static int port, clients;
    /**
     * Kept so tests that reload a changed config can restore the shared setup.
     */
    static String config;
    static StandInPlayer steve, alex;

    @BeforeAll
    static void startWithTheWebsite() throws Exception {
        Path folder = Files.createTempDirectory("xstats");
        Files.writeString(Files.createDirectories(folder.resolve("plugins/xStats/web")).resolve("logo.svg"), LOGO);
        // A file that isn't an image, which /brand must not serve.
        Files.writeString(folder.resolve("plugins/xStats/web/notes.txt"), "not an image");
        port = freePort();
        // Heads go through xStats, from a loopback port nobody listens on: never the internet.
        config = """
                web:
                  enabled: true
                  bind: 127.0.0.1
                  port: %d
                  public-url: "https://stats.example.com/"
                  cors-origins: ["https://site.example"]
                  requests-per-minute: 10
                  trusted-proxies: ["127.0.0.1"]
                  avatars:
                    url: "http://127.0.0.1:%d/{uuid}.png"
                    proxy: true
                  branding:
                    name: Cube Club
                    tagline: Since 2011
                    logo: logo.svg
                    accent: "#FF8800"
                """.formatted(port, freePort());
        start(folder, config);
        // Waits until the website is bound to the chosen port.
        await(() -> xstats.webPort() == port);
        steve = server.join("Steve");
        steve.setStatistic(Statistic.PLAYER_KILLS, 7);
        alex = server.join("Alex");
        alex.setStatistic(Statistic.PLAYER_KILLS, 9);
        // Alex goes private before the save, so the API must leave him out despite his higher
        // kills.
        run(alex, "stats private", "hidden");
        save();
    }

    @Test
    void webTestRunsItsElevenChecks() {
        // The web test reports passing all 11 checks.
        assertTrue(run(console(), "xstats web test", "Web test").stream()
                .anyMatch(line -> line.contains("Web test passed: 11 checks")));
    }

    @Test
    void webExportWritesTheSiteAndItsApi() throws Exception {
        assertTrue(run(console(), "xstats web export", "Exported").stream()
                .anyMatch(line -> line.contains("xStats/site") && line.contains("points at https://stats.example.com/")));
        Path site = server.folder().resolve("plugins/xStats/site");
        // Each exported file must equal the bundled resource of the same name, byte for byte.
        for (String file : List.of("index.html", "app.js", "style.css", "favicon.svg")) {
            try (var in = getClass().getResourceAsStream("/web/" + file)) {
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(site.resolve(file)), file);
            }
        }
        // The trailing slash is dropped: the site adds "/api/v1/..." to it.
        assertEquals("{\"api\":\"https://stats.example.com\"}\n", Files.readString(site.resolve("config.json")));
    }

    @Test
    void webTestPassesWithNoStatOnTheWebsite() throws Exception {
        // With kills off the website, the web test still passes its 11 checks; finally restores
        // the shared config for later tests.
        reload(config + "stats: {kills: {name: Kills, source: player_kills, website: false}}\n");
        try {
            assertTrue(run(console(), "xstats web test", "Web test").stream()
                    .anyMatch(line -> line.contains("Web test passed: 11 checks")));
        } finally {
            reload(config);
        }
    }

    @Test
    void webExportWithoutAnApiAddressGivesTheHint() throws Exception {
        // A public URL without a scheme gives the hint and an empty api address in config.json.
        reload(config.replace("\"https://stats.example.com/\"", "stats.example.com"));
        try {
            assertTrue(run(console(), "xstats web export", "Exported").stream()
                    .anyMatch(line -> line.contains("Set web.public-url, or edit its config.json")));
            assertEquals("{\"api\":\"\"}\n", Files.readString(server.folder().resolve("plugins/xStats/site/config.json")));
        } finally {
            reload(config);
        }
    }

    @Test
    void websiteServesItsFilesBrandingAndPlayers() throws Exception {
        String policy = "default-src 'none'; script-src 'self'";
        for (String[] file : new String[][] {{"/", "text/html; charset=utf-8", "<title>"},
                {"/app.js", "application/javascript; charset=utf-8", "textContent"},
                {"/style.css", "text/css; charset=utf-8", "--accent"}, {"/favicon.svg", "image/svg+xml", "<svg"}}) {
            var page = get(file[0]);
            assertEquals(200, page.statusCode(), file[0]);
            assertEquals(file[1], header(page, "content-type"), file[0]);
            assertTrue(page.body().contains(file[2]), file[0]);
            // Only the page at / carries this policy prefix; for other files the header is absent
            // or different, so startsWith is false.
            assertEquals(file[0].equals("/"), header(page, "content-security-policy").startsWith(policy), file[0]);
        }

        String about = get("/api/v1/server").body();
        for (String part : List.of("\"name\":\"Cube Club\"", "\"tagline\":\"Since 2011\"", "\"logo\":\"/brand/logo.svg\"",
                "\"accent\":\"#ff8800\"", "\"background\":\"#0f1419\"", "\"avatar\":\"/api/v1/head/{uuid}\"")) {
            assertTrue(about.contains(part), part + " in " + about);
        }
        var logo = get("/brand/logo.svg");
        assertEquals(LOGO, logo.body());
        assertEquals("image/svg+xml", header(logo, "content-type"));
        // An svg may carry script: it is served sandboxed.
        assertTrue(header(logo, "content-security-policy").endsWith("sandbox"));

        var player = get("/api/v1/player/" + steve.getUniqueId());
        assertEquals(200, player.statusCode());
        assertTrue(player.body().contains("\"name\":\"Steve\""), player.body());
        // Steve is ranked 1 for kills even though Alex has more, because private players are left
        // out of ranks.
        assertTrue(player.body().contains("{\"id\":\"kills\",\"value\":7,\"display\":\"7\",\"rank\":1,"), player.body());
    }

    @Test
    void aBrowserDrawsThePlayersPage() throws Exception {
        // Skips, rather than fails, when no chromium command is found.
        assumeTrue(new ProcessBuilder("sh", "-c", "command -v chromium").start().waitFor() == 0, "chromium is not installed");
        Path profile = Files.createTempDirectory("chromium");
        // The virtual time budget lets the page's scripts run before the DOM is dumped.
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run",
                "--user-data-dir=" + profile, "--virtual-time-budget=5000", "--dump-dom",
                "http://127.0.0.1:" + port + "/#/player/" + steve.getUniqueId())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Standard output is read before waitFor, so a full pipe can't stall the browser.
        String dom = new String(chromium.getInputStream().readAllBytes());
        assertTrue(chromium.waitFor(60, TimeUnit.SECONDS));
        for (String part : List.of("<title>Cube Club</title>", "Since 2011", "<h2>Steve</h2>", "Player kills", ">7</a>")) {
            assertTrue(dom.contains(part), part + " in " + dom);
        }
    }

    @Test
    void apiServesBoardsSearchAndPlayersButNotPrivateOnes() throws Exception {
        assertTrue(get("/api").body().contains("\"/api/v1/leaderboard/{stat}/{period}\""));
        // Alex has more kills but keeps his stats private: Steve leads every board.
        String top = "{\"rank\":1,\"uuid\":\"" + steve.getUniqueId() + "\",\"name\":\"Steve\",\"value\":7,\"display\":\"7\"}";
        // Steve leads the all-time kills board, and Alex's absence is checked below.
        assertTrue(get("/api/v1/leaderboards/all").body().contains("{\"stat\":\"kills\",\"entries\":[" + top), top);
        var board = get("/api/v1/leaderboard/kills/all").body();
        assertTrue(board.contains("\"entries\":[" + top + "]"), board);
        assertFalse(board.contains("Alex"), board);

        assertTrue(get("/api/v1/search?q=ste").body().contains("\"name\":\"Steve\""));
        // Search leaves out private players, and a query with a space finds nobody.
        assertEquals("{\"players\":[]}", get("/api/v1/search?q=ale").body());
        assertEquals("{\"players\":[]}", get("/api/v1/search?q=no+spaces").body());
        assertEquals(200, get("/api/v1/player/Steve").statusCode());
        // A private player, by name or uuid, an unknown name and a 37-character name all get a 404
        // with an error body.
        for (String who : List.of("Alex", alex.getUniqueId().toString(), "Nobody", "x".repeat(37))) {
            var page = get("/api/v1/player/" + who);
            assertEquals(404, page.statusCode(), who);
            assertTrue(page.body().contains("\"error\""), who);
        }
        // Heads only for known, shown players, named by a canonical uuid; none of these is fetched.
        for (String head : List.of(alex.getUniqueId().toString(), "00000000-0000-0000-0000-000000000001", "Steve")) {
            assertEquals(404, get("/api/v1/head/" + head).statusCode(), head);
        }
    }

    @Test
    void unknownPathsMethodsAndCachedCopiesGetTheirAnswers() throws Exception {
        // A stat without periods has only its all-time board.
        for (String path : List.of("/api/v1", "/api/v1/leaderboard/nope/all", "/api/v1/leaderboard/sessions/daily",
                "/api/v1/leaderboards/yearly", "/nothing", "/brand/missing.png", "/brand/notes.txt")) {
            assertEquals(404, get(path).statusCode(), path);
        }
        var post = send("POST", "/api/v1/server", next());
        // Only reading methods are allowed, and the Allow header lists them.
        assertEquals(405, post.statusCode());
        assertEquals("GET, HEAD, OPTIONS", header(post, "allow"));
        // A preflight OPTIONS request gets 204 with no body.
        assertEquals(204, send("OPTIONS", "/api/v1/server", next()).statusCode());

        var board = get("/api/v1/leaderboard/kills/all");
        // Sending back the board's etag gets 304 Not Modified.
        assertEquals(304, send("GET", "/api/v1/leaderboard/kills/all", next(),
                "If-None-Match", header(board, "etag")).statusCode());
        // The gzip copy goes only to a client that takes it, under an etag of its own.
        var packed = send("GET", "/app.js", next(), "Accept-Encoding", "gzip;q=0.5");
        assertEquals("gzip", header(packed, "content-encoding"));
        String plain = header(get("/app.js"), "etag");
        // The gzip etag is the plain one with "-gz" inserted before its closing quote, so a plain
        // "abc" becomes "abc-gz".
        assertEquals(plain.substring(0, plain.length() - 1) + "-gz\"", header(packed, "etag"));
    }

    @Test
    void corsOriginsAndTheRateLimitPerForwardedClient() throws Exception {
        var listed = send("GET", "/api/v1/server", next(), "Origin", "https://site.example");
        // A listed origin is echoed back, and Vary: Origin is set whether the origin is listed or
        // not.
        assertEquals("https://site.example", header(listed, "access-control-allow-origin"));
        assertEquals("Origin", header(listed, "vary"));
        var other = send("GET", "/api/v1/server", next(), "Origin", "https://other.example");
        assertEquals("", header(other, "access-control-allow-origin"));
        assertEquals("Origin", header(other, "vary"));
        // The page at / gets no CORS header even for a listed origin.
        assertEquals("", header(send("GET", "/", next(), "Origin", "https://site.example"), "access-control-allow-origin"));

        // The limit's windows are clock minutes: start well clear of the next one.
        while (System.currentTimeMillis() % 60_000 > 50_000) Thread.sleep(200);
        String client = next();
        // Ten requests from one address use up the limit of 10 a minute.
        for (int i = 0; i < 10; i++) assertEquals(200, send("GET", "/api", client).statusCode(), "request " + i);
        var refused = send("GET", "/api", client, "Origin", "https://site.example");
        // The eleventh is refused with a Retry-After header and still carries the CORS header.
        assertEquals(429, refused.statusCode());
        assertFalse(header(refused, "retry-after").isEmpty());
        assertEquals("https://site.example", header(refused, "access-control-allow-origin"));
        // The proxy is trusted, so each forwarded visitor has a bucket of their own.
        assertEquals(200, send("GET", "/api", next()).statusCode());
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A new visitor's address, as the trusted proxy on 127.0.0.1 forwards it. */
    private static String next() {
        // Pre-increment, so the first call gives host number 1 and no address repeats.
        return "203.0.113." + ++clients;
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return send("GET", path, next());
    }

    private static HttpResponse<String> send(String method, String path, String client, String... headers) throws Exception {
        var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).header("X-Forwarded-For", client);
        if (headers.length > 0) request.headers(headers);
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String header(HttpResponse<?> response, String name) {
        // A missing header reads as "", so tests can assert that it is absent.
        return response.headers().firstValue(name).orElse("");
    }
}
