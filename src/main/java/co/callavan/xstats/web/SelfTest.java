package co.callavan.xstats.web;

import co.callavan.xstats.XStats;
import co.callavan.xstats.config.XSConfig;
import co.callavan.xstats.stat.StatDef;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the real server on loopback, fetches every page and API endpoint over real HTTP, and confirms each came back sane.
 *
 * <p>Builds its own options: loopback, an ephemeral port, the site on, a generous throttle, no trusted proxies and no avatar proxy, with the configured origins, pool size and avatar URL.
 */
public final class SelfTest {

    /** One request against the running server, and the substring its body has to contain. */
    private record Check(String method, String path, int status, String contains) {
    }

    private SelfTest() {
    }

    /**
     * Starts the server on an ephemeral loopback port, runs every request, and stops it.
     *
     * @return the failures found, empty when everything answered as it should; each names the request and what went wrong in terms the console can print
     */
    public static List<String> run(XStats plugin) {
        XSConfig.Web web = plugin.config().web();
        // Port 0 takes any free port. 10_000 requests a minute keeps the 11 checks far from the
        // throttle. With no trusted proxies, the header is never read.
        WebServer.Options options = new WebServer.Options(
                "127.0.0.1", 0, true, web.corsOrigins(), 10_000, web.maxConcurrent(),
                List.of(), Proxies.FORWARDED_FOR, web.avatars().url(), false);
        List<String> problems = new ArrayList<>();
        WebServer server;
        try {
            server = WebServer.start(options, plugin.pages(), plugin.getClass().getClassLoader(), plugin.getLogger());
        } catch (IOException | RuntimeException | NoClassDefFoundError e) {
            return List.of("couldn't start a web server: " + e);
        }
        try {
            // The first stat shown on the website. With none, the leaderboard check below expects
            // 404 and an error for the literal id "none".
            String statId = plugin.catalog().snapshot().stats().stream().filter(StatDef::website).map(StatDef::id).findFirst().orElse("none");
            // The two config.yml paths try the raw ".." and its percent-encoded form; both must
            // stay outside web/. An empty expected substring checks only the status.
            List<Check> checks = List.of(
                    // the site's files
                    new Check("GET", "/", 200, "<title>"),
                    new Check("GET", "/app.js", 200, "textContent"),
                    new Check("GET", "/style.css", 200, "--accent"),
                    // the API: data, and the answers that must NOT be data
                    new Check("GET", "/api/v1/server", 200, "\"stats\""),
                    new Check("GET", "/api/v1/leaderboards/all", 200, "\"boards\""),
                    new Check("GET", "/api/v1/leaderboard/" + statId + "/all", statId.equals("none") ? 404 : 200,
                            statId.equals("none") ? "error" : "\"entries\""),
                    new Check("GET", "/api/v1/search?q=a", 200, "\"players\""),
                    new Check("GET", "/api/v1/player/NobodyByThisName", 404, "error"),
                    // the boundary: nothing outside web/, and a method the API does not have
                    new Check("GET", "/../config.yml", 404, ""),
                    new Check("GET", "/%2e%2e/config.yml", 404, ""),
                    new Check("POST", "/api/v1/server", 405, ""));
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            for (Check check : checks) {
                String problem = check(client, server.port(), check);
                if (problem != null) {
                    problems.add(problem);
                }
            }
        } finally {
            // Closed in finally, so the port is released even when a check throws.
            server.close();
        }
        return problems;
    }

    /** How many checks {@link #run} makes. */
    public static int count() {
        // This must equal the number of entries in the checks list in run.
        return 11;
    }

    private static String check(HttpClient client, int port, Check check) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + check.path()))
                    .timeout(Duration.ofSeconds(10)).method(check.method(), HttpRequest.BodyPublishers.noBody()).build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != check.status()) {
                return check.method() + ' ' + check.path() + " answered " + response.statusCode() + ", not " + check.status();
            }
            // An empty contains means only the status is compared.
            if (!check.contains().isEmpty() && !response.body().contains(check.contains())) {
                return check.method() + ' ' + check.path() + " didn't contain " + check.contains();
            }
            return null;
        } catch (IOException | IllegalArgumentException e) {
            return check.method() + ' ' + check.path() + ": " + e;
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            return "interrupted";
        }
    }
}
