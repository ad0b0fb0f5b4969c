package co.callavan.xstats.web;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The {@code /api/v1/head/{uuid}} proxy: each player's head image is fetched from the
 * configured template URL (without the client's IP) and kept for a day.
 *
 * <p>Three budgets hold under abuse: the fetching slots, the callers waiting for a slot,
 * and the bytes of the kept images. Failed fetches are remembered for minutes, so one uuid
 * cannot force a fetch on every request.
 */
final class Heads implements AutoCloseable {

  /** An image larger than this is refused. */
  static final int MAX_BYTES = 64 * 1024;

  /** The most bytes of head images kept at once. */
  static final long MAX_KEPT_BYTES = 8L * 1024 * 1024;

  /** How long a kept head counts as fresh. */
  static final long KEEP_MS = java.time.Duration.ofDays(1).toMillis();

  /** The size put into the template's {size}. */
  static final int SIZE = 64;

  /** Concurrent outbound fetches. */
  static final int FETCHING = 4;

  /** How long a request will wait for a fetch slot before giving up. */
  static final long WAIT_SECONDS = 5;

  /** Most callers parked waiting for slots, before arrivals are refused outright. */
  static final int MAX_WAITING = 64;

  /** Redirects followed per fetch. */
  private static final int MAX_REDIRECTS = 3;

  private final String template;
  private final HttpClient client;
  private final java.util.concurrent.Semaphore fetching = new java.util.concurrent.Semaphore(FETCHING);
  private final AtomicInteger waiting = new AtomicInteger();

  /**
   * Access-ordered, so iteration starts at the least recently read or written head. keep() evicts
   * from that end.
   */
  private final java.util.LinkedHashMap<java.util.UUID, Head> kept =
      new java.util.LinkedHashMap<>(64, 0.75f, true);

  /**
   * The sum of the body lengths in kept. It is only read or changed under kept's lock.
   */
  private long keptBytes;

  private record Head(long at, Response response) {}

  Heads(String template) {
    this.template = template;
    this.client =
        HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(5))
            // A redirect is followed BY US, with the same host check.
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
  }

  private Head kept(java.util.UUID uuid) {
    synchronized (kept) {
      return kept.get(uuid);
    }
  }

  private void keep(java.util.UUID uuid, Response face) {
    synchronized (kept) {
      var before = kept.put(uuid, new Head(System.currentTimeMillis(), face));
      // A replaced entry's old body is subtracted, so keptBytes stays the exact sum. Replacing a
      // 10 KB head with a 12 KB one adds 2 KB.
      keptBytes += face.body().length - (before == null ? 0 : before.response().body().length);
      // Evict from the head of the access order until the budget holds. A refresh
      // replaced in place and is the newest, so the one just kept always survives.
      var it = kept.values().iterator();
      while (keptBytes > MAX_KEPT_BYTES && it.hasNext()) {
        keptBytes -= it.next().response().body().length;
        it.remove();
      }
    }
  }

  /** How long a failure is remembered. A cache: the oldest go, and a wiped one re-learns. */
  private static final long FAILED_MS = 10 * 60 * 1000;

  private final Map<java.util.UUID, Long> failed =
      new java.util.LinkedHashMap<>(64, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<java.util.UUID, Long> eldest) {
          return size() > 10_000;
        }
      };

  private boolean failedLately(java.util.UUID uuid) {
    synchronized (failed) {
      var at = failed.get(uuid);
      return at != null && System.currentTimeMillis() - at < FAILED_MS;
    }
  }

  private void failed(java.util.UUID uuid) {
    synchronized (failed) {
      failed.put(uuid, System.currentTimeMillis());
    }
  }

  /** The head for a player: from a kept copy when it is fresh, otherwise fetched, or null. */
  Response get(java.util.UUID uuid, String name) {
    var cached = kept(uuid);
    if (cached != null && System.currentTimeMillis() - cached.at() < KEEP_MS) {
      return cached.response();
    }
    var stale = cached == null ? null : cached.response();
    // The stale copy may itself be null, so a caller gets null for an unknown head.
    if (failedLately(uuid)) return stale; // a recent failure is not retried yet
    // Counting before the check includes this caller. Undoing it on refusal keeps the count equal
    // to the callers actually parked.
    if (waiting.incrementAndGet() > MAX_WAITING) {
      waiting.decrementAndGet();
      return stale;
    }
    boolean held;
    try {
      held = fetching.tryAcquire(WAIT_SECONDS, java.util.concurrent.TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return stale;
    } finally {
      // Runs whether the wait acquired, timed out or was interrupted, so waiting never leaks.
      waiting.decrementAndGet();
    }
    // No permit was taken, so this returns before the try whose finally releases one.
    if (!held) return stale;
    try {
      // Another caller may have filled it while we waited.
      var again = kept(uuid);
      if (again != null && System.currentTimeMillis() - again.at() < KEEP_MS) {
        return again.response();
      }
      // String.replace is literal, so braces need no escaping. A missing name falls back to the
      // uuid text.
      var url =
          template
              .replace("{uuid}", uuid.toString())
              .replace("{name}", name == null ? uuid.toString() : name)
              .replace("{size}", Integer.toString(SIZE));
      // URI.create throws IllegalArgumentException on characters a URI cannot hold. The catch
      // below records that as a failure.
      var fetched = fetch(java.net.URI.create(url));
      if (fetched == null) {
        failed(uuid);
        return stale;
      }
      keep(uuid, fetched);
      return fetched;
    } catch (IOException | IllegalArgumentException e) {
      failed(uuid);
      return stale;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return stale;
    } finally {
      fetching.release();
    }
  }

  /**
   * GET the template's URL, following redirects step by step: each hop must land on the SAME
   * host with an http(s) scheme, or we stop.
   */
  private Response fetch(java.net.URI first) throws IOException, InterruptedException {
    var at = first;
    // hop runs 0..MAX_REDIRECTS inclusive, so there are at most 4 requests and 3 redirects.
    for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
      var request =
          HttpRequest.newBuilder(at)
              .timeout(java.time.Duration.ofSeconds(10))
              .header("User-Agent", "xStats")
              .GET()
              .build();
      var response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
      // Closing the stream on every path, redirects and refusals included, ends the response
      // before the next hop or return.
      try (var body = response.body()) {
        int status = response.statusCode();
        if (status >= 300 && status < 400) {
          var to = response.headers().firstValue("Location").orElse(null);
          // A relative Location resolves against the current hop. A malformed one throws
          // IllegalArgumentException, which get() records as a failure.
          var next = to == null ? null : at.resolve(to);
          // Compared against the first URL's host, not the previous hop's. Objects.equals copes
          // with a null host, and the comparison is case-sensitive.
          if (next == null
              || !java.util.Objects.equals(next.getHost(), first.getHost())
              || (!"https".equals(next.getScheme()) && !"http".equals(next.getScheme()))) {
            return null;
          }
          at = next;
          continue;
        }
        var type = response.headers().firstValue("Content-Type").orElse("");
        if (status != 200
            || !(type.startsWith("image/png")
                || type.startsWith("image/jpeg")
                || type.startsWith("image/webp"))) {
          return null;
        }
        // Asking for one byte past the limit tells an oversized body apart from one of exactly
        // MAX_BYTES without reading it all.
        var data = body.readNBytes(MAX_BYTES + 1);
        if (data.length > MAX_BYTES) return null;
        // Parameters are dropped, so "image/png; x=y" becomes "image/png". 86_400 seconds is one
        // day, the same span as KEEP_MS.
        return Response.of(200, type.split(";")[0].strip(), data, 86_400);
      }
    }
    return null; // too many hops
  }

  @Override
  public void close() {
    // Abandons fetches still in flight rather than waiting for them.
    client.shutdownNow();
  }
}
