package co.callavan.xstats.web;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * A tiny API server on the JDK's own {@link HttpServer}.
 *
 * <p>
 * The surface is a handful of read-only GET endpoints, plus the optional html site and its brand
 * images.
 *
 * <p>
 * Requests run on virtual threads, one per request, behind a bounded wait queue that refuses work
 * past its limit. Every request is judged by a per-client rate; requests other than head renders
 * are also bound by a global limit on how many run at once.
 */
public final class WebServer implements AutoCloseable {

    static final int HEADS_PER_PAGE = 5;

    /**
     * What the server serves.
     *
     * <p>
     * A page the source does not provide is a 404.
     */
    public interface Source {

        /**
         * A page for the given api path, or null when unhandled -- a 404.
         */
        Response page(String path);

        /**
         * The search endpoint -- {@code /api/v1/search?q=}.
         */
        Response search(String query);

        /**
         * The player profile -- {@code /api/v1/player/<name or uuid>}. Null when there is none.
         */
        Response profile(String nameOrId);

        /**
         * The name for a uuid, or null when it is unknown. The head endpoint serves nothing for an
         * unknown uuid.
         */
        String name(UUID uuid);

        /**
         * The folder of brand images, served from {@code /brand/}. Nothing outside it is served.
         */
        Path brandFolder();
    }

    /** The web-api settings, straight from the config. */
    public record Options(String bind, int port, boolean site, List<String> corsOrigins, int perMinute, int maxConcurrent,
        List<String> trustedProxies, String clientIpHeader, String headTemplate, boolean proxyHeads) {
    }

    /**
     * A safe brand file name: letters, digits, {@code _ . -}, then an image extension.
     */
    private static final Pattern BRAND_FILE = Pattern.compile("[A-Za-z0-9_.-]+\\.(png|jpe?g|svg|webp)");

    /** Strict on shape: only a canonical uuid is accepted. */
    private static final Pattern UUID_TEXT = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /**
     * The policy every html response carries: script, style and connections from this origin only,
     * images from here, {@code https:} or {@code data:}, no forms, no base, and framing only by
     * this origin.
     */
    private static final String SITE_POLICY = "default-src 'none'; script-src 'self'; style-src 'self'; img-src 'self' https: data:; "
        + "connect-src 'self'; base-uri 'none'; form-action 'none'; frame-ancestors 'self'";

    /**
     * The body of {@code /api}, {@code /api/} and {@code /api/v1/}: the list of v1 endpoints.
     * Built once and cached for five minutes.
     */
    private static final Response INDEX = Response.json(new Json().object().field("api", Pages.VERSION)
        .key("endpoints").array()
        .value("/api/v1/server")
        .value("/api/v1/leaderboards/{period}")
        .value("/api/v1/leaderboard/{stat}/{period}")
        .value("/api/v1/search?q={name}")
        .value("/api/v1/player/{name or uuid}")
        .value("/api/v1/head/{uuid}")
        .endArray()
        .field("docs", "https://plugins.example/web-api/").end(), 300);

    private final HttpServer server;
    private final ExecutorService threads;
    private final Source source;
    private final Options options;
    private final Site site;
    private final Heads heads;
    private final RateLimit limit, headLimit;
    private final Semaphore turns;
    private final Proxies proxies;
    private final Logger logger;
    private final AtomicInteger waiting = new AtomicInteger();

    private WebServer(HttpServer server, ExecutorService threads, Source source, Options options, Site site, Logger logger) {
        this.server = server;
        this.threads = threads;
        this.source = source;
        this.options = options;
        this.site = site;
        this.logger = logger;
        // Null when head proxying is off. The head endpoint then answers 404.
        this.heads = options.proxyHeads() ? new Heads(options.headTemplate()) : null;
        this.limit = new RateLimit(options.perMinute(), System::currentTimeMillis);
        this.headLimit = new RateLimit(options.perMinute() * 5, System::currentTimeMillis);
        this.turns = new Semaphore(options.maxConcurrent());
        this.proxies = Proxies.of(options.trustedProxies(), options.clientIpHeader(), logger);
    }

    /** Start listening. Fails -- and propagates -- when the address cannot be bound. */
    public static WebServer start(Options options, Source source, ClassLoader loader, Logger logger) throws IOException {
        // Bound how long one request may take to read and to answer. A property the operator set
        // wins.
        defaultProperty("sun.net.httpserver.maxReqTime", "15");
        // Both are set before the server is created, so the JDK server sees them. The values are
        // in seconds.
        defaultProperty("sun.net.httpserver.maxRspTime", "60");

        Site site = options.site() ? Site.load(loader) : null;
        // 64 is the socket accept backlog, separate from the wait limit set below.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(options.bind()), options.port()), 64);
        // One virtual thread per request, so a blocking request does not hold up another.
        ExecutorService threads = Executors.newThreadPerTaskExecutor(
            Thread.ofVirtual().name("xStats web ", 0).factory());
        WebServer server = new WebServer(http, threads, source, options, site, logger);

        // Bound the wait queue: past eight times the concurrency limit, new work is refused
        // rather than queued without limit.
        int backlog = options.maxConcurrent() * 8;
        http.setExecutor(work -> {
            // Incremented before the check, so two threads cannot both slip past the limit. A
            // refused task is taken back off the count at once, so the count only ever holds tasks
            // handed to a thread. With maxConcurrent 4 the limit is 32.
            if (server.waiting.incrementAndGet() > backlog) {
                server.waiting.decrementAndGet();
                throw new RejectedExecutionException("too many requests waiting");
            }
            threads.execute(() -> {
                try {
                    work.run();
                } finally {
                    // In a finally block, so a task that throws still frees its place in the wait
                    // count.
                    server.waiting.decrementAndGet();
                }
            });
        });
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    /** Sets a system property only when it is not set already. */
    private static void defaultProperty(String name, String value) {
        if (System.getProperty(name) == null) {
            System.setProperty(name, value);
        }
    }

    /** The port actually bound -- which is the configured one, unless it was 0 for an ephemeral port. */
    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        // Stop accepting, give running exchanges up to a second, then interrupt the request
        // threads and wait up to two seconds for them to end.
        server.stop(1);
        if (heads != null) {
            heads.close();
        }
        // This interrupts request threads still waiting for a turn. They end through the
        // InterruptedException branch in handle().
        threads.shutdownNow();
        try {
            threads.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException stop) {
            // Restores the interrupt flag for the caller of close().
            Thread.currentThread().interrupt();
        }
    }

    private void handle(HttpExchange ex) {
        // Always close the exchange, whichever way the request ends.
        try (HttpExchange exchange = ex) {
            boolean held = false;
            try {
                // Head renders skip the global bound; every other request waits for a turn.
                boolean metered = !(heads != null && exchange.getRequestURI().getRawPath().startsWith("/api/v1/head/"));
                // held is true only when a permit was really taken. The finally block releases
                // only then, so the permits in use never go past maxConcurrent.
                held = metered && turns.tryAcquire(2, TimeUnit.SECONDS);
                if (metered && !held) {
                    // No turn came within two seconds.
                    send(exchange, Response.error(503, "Busy. Try again in a moment."), false);
                    return;
                }
                serve(exchange);
            } catch (InterruptedException draining) {
                // Interrupted while waiting for a turn: keep the signal.
                Thread.currentThread().interrupt();
            } catch (IOException peer) {
                // the client went away mid-response; nobody is left to read one
            } catch (RuntimeException bug) {
                logger.log(Level.WARNING, "The web server hit an error on " + exchange.getRequestURI().getRawPath(), bug);
                try {
                    send(exchange, Response.error(500, "Something went wrong."), false);
                } catch (IOException | RuntimeException gone) {
                    // response already underway, or the exchange is beyond saving -- close drops it
                }
            } finally {
                if (held) {
                    turns.release();
                }
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = exchange.getRequestURI().getRawPath();
        // "/apix" is not api and falls through to the site.
        boolean api = path.startsWith("/api/") || path.equals("/api");

        // CORS first, so every api answer carries it -- the 429, the 405 and the preflight too.
        if (api) {
            cors(exchange);
        }
        // Head requests have their own, wider bucket.
        RateLimit bucket = path.startsWith("/api/v1/head/") ? headLimit : limit;
        if (!bucket.allow(client(exchange))) {
            exchange.getResponseHeaders().set("Retry-After", Long.toString(bucket.retryAfter()));
            send(exchange, Response.error(429, "Too many requests. Wait a minute."), false);
            return;
        }
        // A preflight is checked after the rate limit, so it uses up the bucket like any other
        // request.
        if (method.equals("OPTIONS")) {
            exchange.getResponseHeaders().set("Allow", "GET, HEAD, OPTIONS");
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        boolean headOnly = method.equals("HEAD");
        if (!headOnly && !method.equals("GET")) {
            exchange.getResponseHeaders().set("Allow", "GET, HEAD, OPTIONS");
            send(exchange, Response.error(405, "Only GET and HEAD: the API is read-only."), false);
            return;
        }

        Response response = api ? api(path, exchange.getRequestURI().getRawQuery())
            : path.startsWith("/brand/") ? brand(path.substring("/brand/".length()))
                : site == null ? null : site.get(path);

        if (response == null) {
            response = Response.error(404, "Not found.");
        }
        if (response.type().startsWith("text/html")) {
            exchange.getResponseHeaders().set("Content-Security-Policy",
                SITE_POLICY
            );
        }
        send(exchange, response, headOnly);
    }

    private Response api(String path, String query) {
        // "/api/v1" without the trailing slash matches neither this nor the prefix below, so it is
        // a 404.
        if (path.equals("/api") || path.equals("/api/") || path.equals("/api/v1/")) {
            return INDEX;
        }
        if (!path.startsWith("/api/v1/")) {
            return null;
        }
        String rest = path.substring("/api/v1/".length());
        if (rest.equals("search")) {
            return source.search(parameter(query, "q"));
        }
        if (rest.startsWith("player/")) {
            String key = decoded(rest.substring("player/".length()));
            // Checked after decoding, before any use as a lookup.
            return key == null || key.isEmpty() || key.length() > 36 ? null : source.profile(key);
        }
        if (rest.startsWith("head/")) {
            return head(rest.substring("head/".length()));
        }
        return source.page(path);
    }

    /**
     * The percent-decoded path component, or null when it does not decode.
     *
     * <p>
     * A literal {@code +} is escaped to {@code %2B} before decoding, so it stays a plus rather than
     * turning into a space: plus-for-space is form encoding, not path encoding.
     */
    private static String decoded(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** A head, served when head proxying is on. */
    private Response head(String value) {
        // The pattern is what enforces the canonical 8-4-4-4-12 form; UUID.fromString only runs on
        // text that already matches it.
        if (heads == null || !UUID_TEXT.matcher(value).matches()) {
            return null;
        }
        UUID uuid = UUID.fromString(value);
        String name = source.name(uuid);
        // Only a uuid the source knows a name for gets a head.
        return name == null ? null : heads.get(uuid, name);
    }

    /**
     * A site's own image, as an endpoint: {@code /brand/seal.png}, read from the brand folder and
     * cached for an hour.
     */
    private Response brand(String name) {
        if (!BRAND_FILE.matcher(name).matches()) {
            return null;
        }
        Path folder = source.brandFolder();
        // BRAND_FILE allows no slash. The normalize-then-startsWith check is a second bound that
        // keeps the result inside the folder.
        Path file = folder.resolve(name).normalize();
        try {
            // Only regular files inside the folder, and none over a megabyte.
            if (!file.startsWith(folder) || !Files.isRegularFile(file) || Files.size(file) > 1 << 20) {
                return null;
            }
            String lower = name.toLowerCase(Locale.ROOT);
            return Response.of(200,
                lower.endsWith(".svg") ? "image/svg+xml" : lower.endsWith(".png") ? "image/png"
                    : lower.endsWith(".webp") ? "image/webp" : "image/jpeg",
                Files.readAllBytes(file), 3600);
        } catch (IOException gone) {
            return null;
        }
    }

    /** The first {@code key=value} in a query string, decoded, or null. */
    static String parameter(String query, String key) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            // Requiring equals > 0 skips pairs with no '=' or with an empty name. The first
            // matching pair wins, even when it is malformed.
            if (equals > 0 && pair.substring(0, equals).equals(key)) {
                try {
                    // Unlike decoded(), a '+' here becomes a space, since query strings use form
                    // encoding.
                    return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException malformed) {
                    return null;
                }
            }
        }
        return null;
    }

    /** The address to rate-limit. Forwarded headers are believed only from proxies the config names. */
    String client(HttpExchange exchange) {
        // The raw address is 4 bytes for ipv4 and 16 for ipv6.
        byte[] peer = exchange.getRemoteAddress().getAddress().getAddress();
        if (!proxies.trusted(peer)) {
            return key(peer);
        }
        List<String> values = exchange.getRequestHeaders().get(proxies.header());
        if (values == null || values.isEmpty()) {
            // The proxy did not say who the client is, so the proxy is all we know.
            return key(peer);
        }
        // Any header other than X-Forwarded-For is taken as a single value: its last occurrence.
        if (!proxies.header().equals(Proxies.FORWARDED_FOR)) {
            // When the value is not an address literal, the peer is used instead.
            String only = withoutPort(values.getLast().strip());
            byte[] given = Proxies.literal(only);
            return key(given != null ? given : peer);
        }
        // X-Forwarded-For is a chain with the nearest hop last: walk it right to left, skipping
        // trusted proxies, and take the first entry that is not one. An entry that is not an
        // address ends the walk.
        String[] hops = String.join(",", values).split(",");
        for (int i = hops.length - 1; i >= 0; i--) {
            String hop = hops[i].strip();
            // Empty entries, such as those from ",,", are skipped rather than ending the walk.
            if (hop.isEmpty()) {
                continue;
            }
            byte[] address = Proxies.literal(withoutPort(hop));
            if (address == null) {
                return key(peer);
            }
            if (!proxies.trusted(address)) {
                return key(address);
            }
        }
        // Every entry was a trusted proxy, so the nearest peer is all that is left to use.
        return key(peer);
    }

    /** {@code [::1]:51234} -> {@code ::1}; anything that is not an ip:port is returned whole. */
    static String withoutPort(String raw) {
        if (raw.startsWith("[")) {
            int end = raw.indexOf(']');
            // "[::1]" and "[::1]:51234" both give "::1". "[::1]x" is returned unchanged.
            return end > 0 && (end == raw.length() - 1 || raw.charAt(end + 1) == ':') ? raw.substring(1, end) : raw;
        }
        // A bare v6 has MANY colons and no brackets; touching one corrupts the address.
        int colon = raw.indexOf(':');
        // Exactly one colon means host:port: "host:8080" gives "host".
        return colon > 0 && colon == raw.lastIndexOf(':') ? raw.substring(0, colon) : raw;
    }

    /** The rate-limit bucket for an address: the host, or for ipv6 the /64 it sits in. */
    static String key(byte[] address) {
        HexFormat hex = HexFormat.of();
        if (address.length == 16) {
            // The first 8 bytes give 16 hex digits, so every address in one /64 shares a bucket.
            // An ipv4 key is 8 hex digits.
            return hex.formatHex(address, 0, 8) + "::/64";
        }
        return hex.formatHex(address);
    }

    /**
     * Whether the client takes gzip: a listed {@code gzip} whose quality value is above zero, or,
     * when {@code gzip} is not named, a {@code *} whose quality value is above zero. A malformed
     * quality value counts as zero.
     */
    static boolean acceptsGzip(List<String> values) {
        if (values == null) {
            return false;
        }
        // Null means no '*' has been seen yet, which is different from a '*' with q=0. A later '*'
        // replaces an earlier one.
        Boolean wildcard = null;
        for (String header : values) {
            for (String item : header.split(",")) {
                String[] parts = item.split(";");
                String coding = parts[0].strip().toLowerCase(Locale.ROOT);
                boolean allowed = true;
                for (int p = 1; p < parts.length; p++) {
                    String param = parts[p].strip().toLowerCase(Locale.ROOT);
                    if (param.startsWith("q=")) {
                        try {
                            // When several q= values are given, the last one wins. "gzip;q=0, *"
                            // gives false, because gzip named outright decides at once.
                            allowed = Double.parseDouble(param.substring(2)) > 0;
                        } catch (NumberFormatException ignored) {
                            allowed = false;
                        }
                    }
                }
                if (coding.equals("gzip")) {
                    // The first gzip entry decides; any gzip after it is never read.
                    return allowed;
                }
                if (coding.equals("*")) {
                    wildcard = allowed;
                }
            }
        }
        return Boolean.TRUE.equals(wildcard);
    }

    private void cors(HttpExchange exchange) {
        Headers out = exchange.getResponseHeaders();
        List<String> allowed = options.corsOrigins();
        // With "*" the header does not depend on the request's Origin, so no Vary is added.
        if (allowed.contains("*")) {
            out.set("Access-Control-Allow-Origin", "*");
        }
        else {
            // Echo the origin only when it is on the list.
            String origin = exchange.getRequestHeaders().getFirst("Origin");
            if (origin != null && allowed.contains(origin)) {
                out.set("Access-Control-Allow-Origin", origin);
            }
            // Added even when no origin was echoed, because the answer still differs by Origin.
            out.add("Vary", "Origin");
        }
        out.set("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
        out.set("Access-Control-Allow-Headers", "If-None-Match");
        out.set("Access-Control-Expose-Headers", "ETag, Retry-After");
        out.set("Access-Control-Max-Age", "86400");
    }

    private static void send(HttpExchange ex, Response response, boolean headOnly) throws IOException {
        Headers out = ex.getResponseHeaders();
        out.set("Content-Type", response.type());
        out.set("X-Content-Type-Options", "nosniff");
        out.set("Referrer-Policy", "no-referrer");
        // A positive maxAge is cached that long. -1 means store but revalidate each time, through
        // the ETag. Anything else is not stored.
        out.set("Cache-Control", response.maxAge() > 0 ? "public, max-age=" + response.maxAge()
            : response.maxAge() == Response.REVALIDATE ? "public, no-cache" : "no-store");
        if (response.type().startsWith("image/svg")) {
            // An svg is markup and may carry script; serve it sandboxed.
            out.set("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; sandbox");
        }

        // Serve the gzip body only to a client that accepts it. `Vary: Accept-Encoding` keeps a
        // shared cache from handing the gzip copy to a client that did not ask for it.
        boolean gzipped = false;
        if (response.gzip() != null) {
            out.add("Vary", "Accept-Encoding");
            gzipped = acceptsGzip(ex.getRequestHeaders().get("Accept-Encoding"));
        }

        // Each body variant has its own etag; 304 when the client already holds it.
        if (response.status() == 200) {
            String etag = gzipped ? response.gzipEtag() : response.etag();
            out.set("ETag", etag);
            String matches = ex.getRequestHeaders().getFirst("If-None-Match");
            // A substring test, so the etag matches when it appears anywhere in a list of tags.
            if (matches != null && matches.contains(etag)) {
                ex.sendResponseHeaders(304, -1);
                return;
            }
        }

        byte[] body = response.body();
        if (gzipped) {
            // Set together with the gzip body, and the gzip etag chosen above goes with it.
            out.set("Content-Encoding", "gzip");
            body = response.gzip();
        }
        // Length -1 means no body. Passing 0 would ask for a chunked body instead, so an empty
        // body takes this branch too.
        if (headOnly || body.length == 0) {
            if (headOnly) {
                // The length of the body a GET would carry, with none of it sent.
                out.set("Content-Length", Integer.toString(body.length));
            }
            // For HEAD, the explicit Content-Length set above still advertises the size a GET
            // would send.
            ex.sendResponseHeaders(response.status(), -1);
            return;
        }
        ex.sendResponseHeaders(response.status(), body.length);
        try (OutputStream stream = ex.getResponseBody()) {
            stream.write(body);
        }
    }
}
