package co.callavan.xstats.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The static website: its files read from the jar, their cache validators held in memory.
 *
 * <p>{@link #load} reads them once and refuses to start without them.
 */
final class Site {

    /** Every file the website is made of, and how it is typed. The names double as their URL paths. */
    static final Map<String, String> FILES = Map.of(
            "index.html", "text/html; charset=utf-8",
            "app.js", "application/javascript; charset=utf-8",
            "style.css", "text/css; charset=utf-8",
            "favicon.svg", "image/svg+xml");

    private final Map<String, Response> files;

    private Site(Map<String, Response> files) {
        this.files = files;
    }

    /** Reads every file from the jar, or throws naming the one that is missing. */
    static Site load(ClassLoader loader) throws IOException {
        Map<String, Response> files = new HashMap<>();
        for (Map.Entry<String, String> file : FILES.entrySet()) {
            // Resources live under web/ in the jar; the map keys gain a leading '/' to become URL
            // paths.
            try (InputStream in = loader.getResourceAsStream("web/" + file.getKey())) {
                if (in == null) {
                    throw new IOException("the jar is missing web/" + file.getKey());
                }
                // 300 seconds is five minutes of caching.
                files.put('/' + file.getKey(), Response.of(200, file.getValue(), in.readAllBytes(), 300));
            }
        }
        // the root page is index.html. Two paths, two entries in the lookup, ONE copy of the bytes.
        files.put("/", files.get("/index.html"));
        // where the site finds the API; an empty answer means this origin
        files.put("/config.json", Response.json(200, "{\"api\":\"\"}", 300));
        // The map is immutable, so after load the lookups see no further writes.
        return new Site(Map.copyOf(files));
    }

    /** The response for a path, or null for anything that is not one of ours. */
    Response get(String path) {
        // The path must not be null, because a Map.copyOf map throws on a null lookup.
        return files.get(path);
    }

    /** A file's bytes from the jar's {@code web/} folder, or throws when it is missing. */
    static byte[] read(ClassLoader loader, String name) throws IOException {
        try (InputStream in = loader.getResourceAsStream("web/" + name)) {
            if (in == null) {
                throw new IOException("the jar is missing web/" + name);
            }
            return in.readAllBytes();
        }
    }

    /** The files the site is made of. */
    static List<String> names() {
        // The order follows Map.of iteration, which is unspecified.
        return List.copyOf(FILES.keySet());
    }
}
