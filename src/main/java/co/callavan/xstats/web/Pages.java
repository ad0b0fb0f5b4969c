/*
 * Builds the JSON bodies of the stats API from the engine, config and stat catalog, keeping only
 * stats marked for the website. render rebuilds the fixed pages (server info, per-stat
 * leaderboards and per-period summaries) into one map that page then answers from. Board pages are
 * reused while the engine returns the same board object and the hidden version is unchanged.
 * Search and profile are built per request; a profile's month of history comes from the store
 * through a small cache refreshed at most once a minute per player.
 */
package co.callavan.xstats.web;

import co.callavan.xstats.XStats;
import co.callavan.xstats.api.LeaderboardEntry;
import co.callavan.xstats.config.XSConfig;
import co.callavan.xstats.data.Engine;
import co.callavan.xstats.data.PlayerRecord;
import co.callavan.xstats.stat.Format;
import co.callavan.xstats.stat.StatDef;
import co.callavan.xstats.storage.Store;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The web router's {@link WebServer.Source}: what each endpoint TELLS, not how it is served
 * (that is {@link WebServer}).
 */
public final class Pages implements WebServer.Source {

  /** The version in the URL. */
  public static final int VERSION = 1;

  public static final String BASE = "/api/v1/";
  /**
   * Length of the profile history window in days, counting back from today inclusive.
   */
  static final int HISTORY_DAYS = 30;
  /**
   * How many top entries each stat gets in a period's summary page.
   */
  private static final int SUMMARY = 5;

  /**
   * A bare file name with an image extension; no slash can match, so a matching name resolves to a
   * direct child of the brand folder.
   */
  private static final java.util.regex.Pattern LOGO_FILE =
      java.util.regex.Pattern.compile("[A-Za-z0-9_.-]+\\.(png|jpe?g|svg|webp)");

  /**
   * An http or https URL without whitespace, quotes, angle brackets or backslashes; checked for
   * avatar templates and logos.
   */
  private static final java.util.regex.Pattern URL =
      java.util.regex.Pattern.compile("https?://[^\\s\"'<>\\\\]+");

  /** Player names: {@link PlayerRecord}'s rule. */
  public static final java.util.regex.Pattern NAME = PlayerRecord.NAME;

  private final XStats plugin;

  /** Every fixed page, serialised once per render. */
  private volatile Map<String, Response> rendered = Map.of();

  /**
   * The BOARD each leaderboard page was rendered from, and its body. Both rebuild only when
   * the board itself is a new object.
   */
  private final Map<String, co.callavan.xstats.data.Board> renderedFrom = new java.util.HashMap<>();
  private final Map<String, Response> boardPages = new java.util.HashMap<>();
  /**
   * Starts at -1 so the first render normally adopts the engine's hidden version; the two board
   * maps are reset whenever that version changes.
   */
  private int renderedHidden = -1;

  /**
   * at is when the store was read, in epoch milliseconds; zero for a player with nothing to read.
   */
  private record Cached(long at, List<Store.Day> days, List<Store.ServerValue> servers) {}

  /** Recent history by player database id; the 256 most recently used are kept. */
  private final Map<Integer, Cached> history =
      java.util.Collections.synchronizedMap(
          new java.util.LinkedHashMap<Integer, Cached>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Cached> eldest) {
              return size() > 256;
            }
          });

  public Pages(XStats plugin) {
    this.plugin = plugin;
  }

  /** One of the fixed pages, by URL path; null for an unknown or not-yet-rendered page. */
  @Override
  public Response page(String path) {
    // render swaps in a whole new map, so a reader sees either the old set of pages or the new
    // one, never a mix.
    return rendered.get(path);
  }

  /** The name of a player, or null when unknown or hidden. */
  @Override
  public String name(java.util.UUID uuid) {
    var record = plugin.engine().player(uuid);
    // A hidden player is reported exactly like an unknown one.
    return record == null || record.hidden() ? null : record.name();
  }

  /** What the website shows: a stat an admin kept off the website is off here too. */
  private static boolean shown(StatDef def) {
    return def.website();
  }

  /** Rebuild the fixed pages from the engine's current leaderboards. */
  public void render() {
    var data = plugin.engine();
    // Before the engine exists or is ready nothing is rebuilt, and earlier pages, or none, keep
    // being served.
    if (data == null || !data.ready()) return;
    // A change to who is hidden makes the board pages rendered before it stale.
    int hidden = data.hiddenVersion();
    if (hidden != renderedHidden) {
      renderedFrom.clear();
      boardPages.clear();
      renderedHidden = hidden;
    }
    var config = plugin.config();
    var defs = plugin.catalog().snapshot().stats().stream().filter(Pages::shown).toList();
    var next = new java.util.HashMap<String, Response>();
    // The server page allows a 60 second cache; board and summary pages are served with
    // Response.REVALIDATE.
    next.put("/api/v1/server", Response.json(server(config, data, defs), 60));

    // The leaderboard page length comes from config; the summary uses SUMMARY instead.
    int size = config.leaderboards().size();
    for (var period : co.callavan.xstats.api.Period.values()) {
      var summary = new Json().object()
          .field("period", period.id())
          .field("saved", data.lastSave().at())
          .key("boards").array();
      for (var def : defs) {
        // A stat without periods appears only under ALL; for other periods it gets neither a board
        // page nor a summary entry.
        if (period != co.callavan.xstats.api.Period.ALL && !def.periods()) continue;
        var board = data.leaderboards().get(def.id(), period);
        if (board == null) continue;
        var path = "/api/v1/leaderboard/" + def.id() + "/" + period.id();
        // Reference equality: the cached body is reused only when the engine hands back the very
        // same board object, so a new board with identical content is still re-serialised.
        var page = renderedFrom.get(path) == board ? boardPages.get(path) : null;
        if (page == null) {
          var json = new Json().object()
              .field("stat", def.id())
              .field("period", period.id())
              .field("saved", data.lastSave().at())
              .key("entries");
          entries(json, def, board.top(size, true));
          page = Response.json(json.end(), Response.REVALIDATE);
          renderedFrom.put(path, board);
          boardPages.put(path, page);
        }
        next.put(path, page);
        // Each summary entry is an object holding the stat id and its top five; entries opens the
        // array and end closes that object.
        summary.object().field("stat", def.id()).key("entries");
        entries(summary, def, board.top(SUMMARY, true));
        summary.end();
      }
      next.put("/api/v1/leaderboards/" + period.id(),
          Response.json(summary.endArray().end(), Response.REVALIDATE));
    }
    // An immutable copy, published through the volatile field in one write.
    rendered = Map.copyOf(next);
  }

  /**
   * Writes a JSON array with one object per entry, each giving rank, uuid, name, raw value and the
   * value formatted for that stat.
   */
  private static void entries(Json json, StatDef def, List<LeaderboardEntry> top) {
    json.array();
    for (var entry : top) {
      json.object()
          .field("rank", entry.rank())
          .field("uuid", entry.player().toString())
          .field("name", entry.name())
          .field("value", entry.value())
          .field("display", Format.value(def, entry.value()))
          .end();
    }
    json.endArray();
  }

  private Json server(XSConfig config, Engine data, List<StatDef> defs) {
    var branding = config.web().branding();
    // A blank branding name is replaced by "Server stats"; the logo may come out null.
    var json = new Json().object()
        .field("api", VERSION)
        .field("version", plugin.getPluginMeta().getVersion())
        .field("name", branding.name().isBlank() ? "Server stats" : branding.name())
        .field("tagline", branding.tagline())
        .field("logo", logo(branding.logo()))
        .key("colours").object()
          .field("accent", branding.accent().hex())
          .field("background", branding.background().hex())
          .field("surface", branding.surface().hex())
          .field("text", branding.text().hex())
        .end()
        .field("avatar", avatar(config.web().avatars()))
        .field("players", data.playerCount())
        .field("saved", data.lastSave().at())
        .field("network", config.network().enabled());
    json.key("periods").array();
    // Every period is listed in enum order, including those a stat may not support; each stat says
    // so with its own periods flag.
    for (var period : co.callavan.xstats.api.Period.values()) {
      json.object().field("id", period.id()).field("name", periodName(config, period)).end();
    }
    json.endArray();
    json.key("stats").array();
    for (var def : defs) {
      // The all-players total, sent both raw and formatted for the stat.
      long total = data.leaderboards().total(def.index());
      json.object()
          .field("id", def.id())
          .field("name", def.name())
          .field("unit", def.unit().name().toLowerCase(Locale.ROOT))
          .field("decimals", def.decimals())
          .field("periods", def.periods())
          .field("total", total)
          .field("totalDisplay", Format.value(def, total))
          .end();
    }
    return json.endArray().end();
  }

  public static String periodName(XSConfig config, co.callavan.xstats.api.Period period) {
    var names = config.periods().names();
    // The switch covers each of the four periods, each mapped to its configured display name.
    return switch (period) {
      case DAILY -> names.daily();
      case WEEKLY -> names.weekly();
      case MONTHLY -> names.monthly();
      case ALL -> names.all();
    };
  }

  /** The template with its {uuid} INTACT: the page expands it, per head it draws. */
  static String avatar(XSConfig.Avatars avatars) {
    if (avatars.proxy()) return "/api/v1/head/{uuid}";
    return URL.matcher(avatars.url()).matches() ? avatars.url()
        : "https://mc-heads.net/avatar/{uuid}/{size}";
  }

  /**
   * What the page is told to show: a URL, or a plain file name that must exist in the
   * brand folder.
   */
  String logo(String setting) {
    var logo = setting.strip();
    // Examples: "" gives null; "logo.png" gives "/brand/logo.png" only if that file exists in the
    // brand folder; "../x.png" fails the file pattern and gives null.
    if (logo.isEmpty()) return null;
    if (URL.matcher(logo).matches()) return logo;
    return LOGO_FILE.matcher(logo).matches() && Files.isRegularFile(brandFolder().resolve(logo))
        ? "/brand/" + logo
        : null;
  }

  @Override
  public Path brandFolder() {
    return plugin.getDataFolder().toPath().resolve("web");
  }

  /** Up to ten players matching a name query; an invalid query finds nobody. */
  @Override
  public Response search(String query) {
    if (query == null || !NAME.matcher(query).matches()) {
      // An empty, malformed or missing query is still a 200 with an empty list, not an error.
      return Response.json(200, "{\"players\":[]}", Response.REVALIDATE);
    }
    var json = new Json().object().key("players").array();
    for (var record :
        plugin.engine().search(query, 10, PlayerRecord::hidden)) {
      json.object().field("uuid", record.id.toString()).field("name", record.name()).end();
    }
    return Response.json(json.endArray().end(), Response.REVALIDATE);
  }

  @Override
  public Response profile(String who) {
    var data = plugin.engine();
    PlayerRecord record = null;
    // Thirty-six hex digits and dashes is treated as a uuid; fromString can still reject it, for
    // example a string of only dashes, which then ends in the 404.
    if (who.matches("[0-9a-fA-F-]{36}")) {
      try {
        record = data.player(java.util.UUID.fromString(who));
      } catch (IllegalArgumentException e) {
        // malformed uuid: 404 below
      }
    } else if (NAME.matcher(who).matches()) {
      // Anything that is neither uuid-shaped nor a valid name leaves record null, giving the 404.
      record = data.byName(who);
    }
    // Hidden yields the SAME 404 as no-player: existence itself is a secret here.
    if (record == null || record.hidden() || record.name() == null) {
      return Response.error(404, "No such player, or they keep their stats private.");
    }
    var config = plugin.config();
    var defs = plugin.catalog().snapshot().stats().stream().filter(Pages::shown).toList();
    var json = new Json().object()
        .field("uuid", record.id.toString())
        .field("name", record.name())
        .field("firstJoin", record.firstJoin())
        .field("lastSeen", record.lastSeen())
        .field("online", record.online());
    json.key("stats").array();
    for (var def : defs) {
      json.object().field("id", def.id());
      // The all-time value sits on the stat object itself; daily, weekly and monthly values nest
      // under periods only for stats that support them.
      value(json, data, record, def, co.callavan.xstats.api.Period.ALL);
      if (def.periods()) {
        json.key("periods").object();
        for (var period : List.of(co.callavan.xstats.api.Period.DAILY,
            co.callavan.xstats.api.Period.WEEKLY, co.callavan.xstats.api.Period.MONTHLY)) {
          json.key(period.id()).object();
          value(json, data, record, def, period);
          json.end();
        }
        json.end();
      }
      json.end();
    }
    json.endArray();
    json.key("sections").array();
    for (var section : plugin.sections().fill(record.id, false)) {
      json.object().field("id", section.key()).field("title", section.title())
          .key("lines").array();
      for (var line : section.lines()) {
        json.object().field("label", line.label()).field("value", line.value()).end();
      }
      json.endArray().end();
    }
    json.endArray();

    // The trailing month, day by day: across the network when that is on, else here.
    var saved = history(record, config.network().enabled());
    // Example: today 1000 gives first 971, so the window is days 971 to 1000 and at runs 0 to 29.
    int first = data.today() - HISTORY_DAYS + 1;
    json.key("history").object().field("from", first).key("stats").object();
    var byStat = new java.util.TreeMap<String, long[]>();
    for (var day : saved.days()) {
      int at = day.day() - first;
      if (at < 0 || at >= HISTORY_DAYS) continue;
      // Rows for stats not shown on the website are dropped; rows for the same stat and day are
      // summed into one slot, and the TreeMap keeps stat keys in a stable sorted order.
      if (defs.stream().anyMatch(d -> d.id().equals(day.stat()))) {
        byStat.computeIfAbsent(day.stat(), k -> new long[HISTORY_DAYS])[at] += day.delta();
      }
    }
    for (var series : byStat.entrySet()) {
      json.key(series.getKey()).array();
      // Each series always has HISTORY_DAYS numbers, zero for days with no rows.
      for (long delta : series.getValue()) json.value(delta);
      json.endArray();
    }
    // Closes the stats object and then the history object.
    json.end().end();
    // Per-server totals are sent only in network mode, sorted by server name and then by stat id.
    if (config.network().enabled()) {
      var servers = new java.util.TreeMap<String, Map<String, Long>>();
      for (var s : saved.servers()) {
        if (defs.stream().anyMatch(d -> d.id().equals(s.stat()))) {
          servers.computeIfAbsent(s.server(), k -> new java.util.TreeMap<>()).put(s.stat(), s.value());
        }
      }
      json.key("servers").array();
      servers.forEach((server, stats) -> {
        json.object().field("server", server).key("stats").object();
        // Each Long unboxes into field(String, long).
        stats.forEach(json::field);
        json.end().end();
      });
      json.endArray();
    }
    // Profiles allow a 30 second cache.
    return Response.json(json.end(), 30);
  }

  private static void value(Json json, Engine data, PlayerRecord record, StatDef def,
      co.callavan.xstats.api.Period period) {
    long v = data.value(record, def, period);
    json.field("value", v)
        .field("display", Format.value(def, v))
        // The rank among visible players.
        .field("rank", data.visibleRank(record, def, period));
  }

  /** A player's recent history, read from the store at most once a minute. */
  private Cached history(PlayerRecord record, boolean network) {
    int id = record.dbId();
    var store = plugin.engine().store();
    // A player without a database id, or an engine without a store, gets empty history that is not
    // cached.
    if (id == 0 || store == null) return new Cached(0, List.of(), List.of());
    var cached = history.get(id);
    // A cached entry under 60,000 ms old is returned without touching the store.
    if (cached != null && System.currentTimeMillis() - cached.at() < 60_000) return cached;
    Cached fresh;
    try {
      var stored = store.history(id, plugin.engine().today() - HISTORY_DAYS + 1, network);
      fresh = new Cached(System.currentTimeMillis(), stored.days(), stored.servers());
    } catch (java.sql.SQLException e) {
      plugin.getLogger().fine("Couldn't read a profile's history: " + e.getMessage());
      // A failed read is cached as empty history too, so the store is tried again for this player
      // only after a minute.
      fresh = new Cached(System.currentTimeMillis(), List.of(), List.of());
    }
    history.put(id, fresh);
    return fresh;
  }
}
