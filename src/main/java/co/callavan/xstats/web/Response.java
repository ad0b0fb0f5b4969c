package co.callavan.xstats.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

/**
 * One cacheable response, gzip copy and validator already computed.
 *
 * <p>The ETag is a CRC of the body plus the body's length, both in hex.
 *
 * <p>{@code maxAge} is the cache lifetime in seconds; {@link #REVALIDATE} asks for revalidation instead.
 */
public record Response(int status, String type, byte[] body, byte[] gzip, String etag, int maxAge) {

    /** The media type for the JSON API. */
    public static final String JSON = "application/json; charset=utf-8";

    /** The {@code maxAge} that means: keep it, but check before showing it. */
    public static final int REVALIDATE = -1;

    /** A JSON response; gzipped like any other compressible body once it is large enough. */
    public static Response json(int status, String json, int maxAge) {
        return of(status, JSON, json.getBytes(StandardCharsets.UTF_8), maxAge);
    }

    /** A JSON response from a builder. */
    public static Response json(Json body, int maxAge) {
        return json(200, body.toString(), maxAge);
    }

    /** A JSON error body. Status codes carry the meaning; this carries the sentence. */
    public static Response error(int status, String message) {
        // maxAge 0, so error bodies are not kept by caches.
        String body = new Json().object().field("error", message).end().toString();
        return json(status, body, 0);
    }

    /** The gzip variant's validator, which must differ from {@link #etag}. */
    public String gzipEtag() {
        // The etag always ends in a closing quote. Dropping it and appending -gz" turns "abc" into
        // "abc-gz". That keeps caches from treating the compressed bytes as the plain ones.
        return etag.substring(0, etag.length() - 1) + "-gz\"";
    }

    /** Precompute the validator and, for compressible bodies over 512 bytes, the gzip copy. */
    public static Response of(int status, String type, byte[] body, int maxAge) {
        CRC32 crc = new CRC32();
        crc.update(body);
        // The cast to int makes toHexDigits give exactly 8 digits. The length follows unpadded, so
        // a 1000-byte body ends in 3e8.
        String etag = '"' + HexFormat.of().toHexDigits((int) crc.getValue()) + Integer.toHexString(body.length) + '"';
        // gzip can still come back null when compressing saves nothing, so readers of gzip must
        // allow null.
        byte[] gzip = compressible(type) && body.length > 512 ? gzip(body) : null;
        return new Response(status, type, body, gzip, etag, maxAge);
    }

    /** Text-ish payloads compress; other media types are stored without a gzip copy. */
    private static boolean compressible(String type) {
        return type.startsWith("text/") || type.startsWith("application/json") || type.startsWith("application/javascript") || type.startsWith("image/svg");
    }

    /** The gzipped body, or null when it would not be smaller. */
    private static byte[] gzip(byte[] body) {
        // The starting capacity guesses a third of the body plus header room; the stream grows
        // past it if needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length / 3 + 64);
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(body);
        } catch (IOException unreachable) {
            // without a gzip copy the body is served uncompressed
            return null;
        }
        // This read comes after the try block because closing the stream writes the gzip trailer;
        // reading inside the block would miss it.
        byte[] packed = out.toByteArray();
        return packed.length < body.length ? packed : null;
    }
}
