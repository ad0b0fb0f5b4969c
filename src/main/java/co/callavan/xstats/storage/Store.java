/*
 * Opens a database under a data folder, brings its schema up to date, resolves this server's id
 * from a name table, and then serves blocking reads and writes for player stats. A save writes
 * players first to get their database ids, then running totals and per-day deltas, which refer to
 * players by position in the save's player list. A load reads players, totals and daily deltas
 * back, either for this server alone or summed across every server. Folding moves old daily deltas
 * into monthly rows. The stat name-to-id cache is shared by every method; writers stage new ids in
 * a per-call map and add them to the cache only after their transaction commits.
 */
package co.callavan.xstats.storage;

import co.callavan.xstats.core.db.ChangeFeed;
import co.callavan.xstats.core.db.Database;
import co.callavan.xstats.core.db.DatabaseException;
import co.callavan.xstats.core.db.Dialect;
import co.callavan.xstats.core.db.StorageSettings;
import co.callavan.xstats.data.Calendar;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Storage's queries, for MySQL and SQLite alike - the dialect choice turns up in a few places only,
 * on the upsert and the insert-ignore, and the {p} table prefix. Each save goes into its own
 * transaction, so either the whole checkpoint lands, or none of it.
 * <p>
 * Every call on this class is blocking.
 */
public final class Store {

  /**
   * Name of the database file; open passes it to Database.open, resolved against the data folder.
   */
  public static final String FILE = "stats.db";

  private final Database database;
  /**
   * This server's row id in the servers table, read once at open; most queries filter or write by
   * it.
   */
  private final int server;
  private final String serverName;
  /**
   * Cache from stat key to stat id. It is filled by statNames on every read of the stats table,
   * and by writers only after a commit, so it never holds an id whose insert was rolled back. It
   * is a concurrent map so different calls can read and fill it without locking.
   */
  private final Map<String, Integer> statIds = new ConcurrentHashMap<>();

  private Store(Database database, int server, String serverName) {
    this.database = database;
    this.server = server;
    this.serverName = serverName;
  }

  /**
   * Opens the database for {@code dataFolder} and brings the schema up to date, adding this server
   * to the servers table if it's not there yet.
   *
   * @throws DatabaseException if the server's id can't be read.
   */
  public static Store open(StorageSettings settings, Path dataFolder, String serverName)
      throws DatabaseException {
    // Migrations run before any query, so every later statement can rely on the current schema.
    Database database = Database.open(settings, dataFolder.resolve(FILE));
    database.migrate(Schema.STEPS);
    try (Connection connection = database.connect()) {
      // Finds this server's id by name, adding a servers row the first time a name is seen.
      int server = dictionary(connection, database, "servers", serverName);
      return new Store(database, server, serverName);
    } catch (SQLException exception) {
      throw new DatabaseException(
          "Couldn't read " + database.description() + ": " + exception.getMessage(), exception);
    }
  }

  public Database database() {
    return database;
  }

  public String description() {
    return database.description();
  }

  public int server() {
    return server;
  }

  public String serverName() {
    return serverName;
  }

  public Connection connect() throws SQLException {
    return database.connect();
  }

  /**
   * Every statement goes through this so the {p} prefix is filled in before preparing.
   */
  private String sql(String raw) {
    return database.sql(raw);
  }

  /**
   * Select, then insert, then select again: the id always comes from the select, never from
   * generated keys. The insert is an insert-ignore, so a name that already exists by the time of
   * the insert doesn't fail the statement. The same select string is reused for both lookups.
   */
  private static int dictionary(
      Connection connection, Database database, String table, String name) throws SQLException {
    String select = database.sql("SELECT id FROM {p}" + table + " WHERE name = ?");
    try (PreparedStatement statement = connection.prepareStatement(select)) {
      statement.setString(1, name);
      try (ResultSet result = statement.executeQuery()) {
        if (result.next()) return result.getInt(1);
      }
    }
    // Only reached when the first select found no row.
    try (PreparedStatement statement =
        connection.prepareStatement(
            database.sql(
                database.dialect().insertIgnore() + " INTO {p}" + table + " (name) VALUES (?)"))) {
      statement.setString(1, name);
      statement.executeUpdate();
    }
    try (PreparedStatement statement = connection.prepareStatement(select)) {
      statement.setString(1, name);
      try (ResultSet result = statement.executeQuery()) {
        if (result.next()) return result.getInt(1);
      }
    }
    // Neither lookup nor the insert produced a row, so there is no id to hand back.
    throw new SQLException("couldn't add " + name + " to " + table);
  }

  /** The stat's id, writing it to the stats table if it's new. */
  int statId(Connection connection, String key, Map<String, Integer> pending)
      throws SQLException {
    // The committed cache is checked before this transaction's pending ids. A key seen earlier in
    // the same transaction is answered from pending without another database round trip.
    Integer known = statIds.get(key);
    if (known == null) known = pending.get(key);
    if (known != null) return known;

    // A new key may insert a stats row on the caller's connection. If that transaction later rolls
    // back, the row is gone, which is why the id goes only into pending here.
    int id = dictionary(connection, database, "stats", key);
    pending.put(key, id);
    return id;
  }

  // --- sources -------------------------------------------------------------------------------

  public Map<String, String> sources() throws SQLException {
    // Maps stat key to source for this server only; the join turns stat ids into their names.
    Map<String, String> sources = new HashMap<>();
    try (Connection connection = connect();
        PreparedStatement statement =
            connection.prepareStatement(
                sql(
                    "SELECT s.name, x.source FROM {p}sources x JOIN {p}stats s "
                        + "ON s.id = x.stat WHERE x.server = ?"))) {
      statement.setInt(1, server);
      try (ResultSet result = statement.executeQuery()) {
        while (result.next()) sources.put(result.getString(1), result.getString(2));
      }
    }
    return sources;
  }

  /**
   * Remembers where {@code key} is read from for this server, optionally marking the stat's stored
   * raw readings on this server as reset.
   */
  public void source(String key, String source, boolean rebase) throws SQLException {
    try (Connection connection = connect()) {
      // Auto-commit is off so that the rebase, the delete and the insert commit or roll back
      // together.
      connection.setAutoCommit(false);
      Map<String, Integer> pending = new HashMap<>();
      try {
        int stat = statId(connection, key, pending);
        // Sets raw to -2 on this server's rows for the stat, skipping rows whose raw is -1, which
        // is the value importRows writes for non-counter totals.
        if (rebase) {
          try (PreparedStatement statement =
              connection.prepareStatement(
                  sql(
                      "UPDATE {p}totals SET raw = -2 WHERE stat = ? AND server = ? "
                          + "AND raw <> -1"))) {
            statement.setInt(1, stat);
            statement.setInt(2, server);
            statement.executeUpdate();
          }
        }
        // Delete then insert replaces any earlier source for this stat and server. Because both
        // run in one transaction, no other connection sees the stat with no source.
        try (PreparedStatement statement =
            connection.prepareStatement(
                sql("DELETE FROM {p}sources WHERE stat = ? AND server = ?"))) {
          statement.setInt(1, stat);
          statement.setInt(2, server);
          statement.executeUpdate();
        }
        try (PreparedStatement statement =
            connection.prepareStatement(
                sql("INSERT INTO {p}sources (stat, server, source) VALUES (?, ?, ?)"))) {
          statement.setInt(1, stat);
          statement.setInt(2, server);
          statement.setString(3, source);
          statement.executeUpdate();
        }
        connection.commit();
        // New stat ids join the cache only once the commit has succeeded.
        statIds.putAll(pending);
      } catch (SQLException | RuntimeException exception) {
        // Runtime exceptions roll back too, so a failure outside JDBC doesn't leave partial writes
        // on the connection.
        connection.rollback();
        throw exception;
      }
    }
  }

  // --- load ----------------------------------------------------------------------------------

  private Map<Integer, String> statNames(Connection connection) throws SQLException {
    // Reads the whole stats table into an id-to-name map for translating rows, and refreshes the
    // shared name-to-id cache as it goes.
    Map<Integer, String> names = new HashMap<>();
    try (Statement statement = connection.createStatement();
        ResultSet result = statement.executeQuery(sql("SELECT id, name FROM {p}stats"))) {
      while (result.next()) {
        names.put(result.getInt(1), result.getString(2));
        // Each stats row read here also becomes a cache entry, so later statId calls for known
        // keys skip the database.
        statIds.put(result.getString(2), result.getInt(1));
      }
    }
    return names;
  }

  /**
   * Reads every player, then the totals, then the daily deltas since sinceDay. With combined set,
   * totals and deltas are summed across all servers; otherwise only this server's rows are read.
   */
  public Loaded load(boolean combined, int sinceDay) throws SQLException {
    try (Connection connection = connect()) {
      // Stat names are read first on the same connection; any total or delta whose stat id isn't
      // in this map is skipped.
      Map<Integer, String> stats = statNames(connection);

      var players = new ArrayList<LoadedPlayer>();
      try (Statement statement = connection.createStatement();
          ResultSet result =
              statement.executeQuery(
                  sql(
                      "SELECT id, uuid, name, first_join, last_seen, hidden, excluded "
                          + "FROM {p}players"))) {
        while (result.next()) {
          // hidden and excluded are stored as integers, and any non-zero value means true. A uuid
          // column that isn't a valid UUID string makes UUID.fromString throw out of load.
          players.add(
              new LoadedPlayer(
                  result.getInt(1),
                  UUID.fromString(result.getString(2)),
                  result.getString(3),
                  result.getLong(4),
                  result.getLong(5),
                  result.getInt(6) != 0,
                  result.getInt(7) != 0));
        }
      }

      // In combined mode value is the sum over servers, and latest is the value from the row
      // updated most recently, with ties going to the higher server id. For example, rows of 10
      // (updated 100, server 1) and 7 (updated 200, server 2) give value 17 and latest 7.
      // Otherwise both columns are this server's value.
      String totalsSql =
          combined
              ? "SELECT t.player, t.stat, SUM(t.value), "
                  + "(SELECT l.value FROM {p}totals l WHERE l.player = t.player "
                  + "AND l.stat = t.stat ORDER BY l.updated DESC, l.server DESC LIMIT 1) "
                  + "FROM {p}totals t GROUP BY t.player, t.stat"
              : "SELECT player, stat, value, value FROM {p}totals WHERE server = " + server;
      var totals = new ArrayList<Value>();
      try (Statement statement = connection.createStatement();
          ResultSet result = statement.executeQuery(sql(totalsSql))) {
        while (result.next()) {
          // Totals use day 0 in Value, which is how they are told apart from daily rows.
          String key = stats.get(result.getInt(2));
          if (key != null)
            totals.add(
                new Value(result.getInt(1), key, 0, result.getLong(3), result.getLong(4)));
        }
      }

      // Deltas are grouped by player, stat and day, so with combined set each day's figure is the
      // sum over servers; value and latest are both that sum.
      var days = new ArrayList<Value>();
      try (PreparedStatement statement =
          connection.prepareStatement(
              sql(
                  "SELECT player, stat, day, SUM(delta) FROM {p}daily WHERE day >= ?"
                      + (combined ? "" : " AND server = " + server)
                      + " GROUP BY player, stat, day"))) {
        // Days earlier than sinceDay are left out; older days that have been folded live in the
        // monthly table instead.
        statement.setInt(1, sinceDay);
        try (ResultSet result = statement.executeQuery()) {
          while (result.next()) {
            String key = stats.get(result.getInt(2));
            if (key != null)
              days.add(new Value(result.getInt(1), key, result.getInt(3),
                  result.getLong(4), result.getLong(4)));
          }
        }
      }
      return new Loaded(players, totals, days);
    }
  }

  /** This server's own totals for one player. */
  public List<Local> local(int player) throws SQLException {
    try (Connection connection = connect()) {
      Map<Integer, String> stats = statNames(connection);
      var totals = new ArrayList<Local>();
      // Only this server's rows, with raw alongside value.
      try (PreparedStatement statement =
          connection.prepareStatement(
              sql("SELECT stat, value, raw FROM {p}totals WHERE player = ? AND server = ?"))) {
        statement.setInt(1, player);
        statement.setInt(2, server);
        try (ResultSet result = statement.executeQuery()) {
          while (result.next()) {
            String key = stats.get(result.getInt(1));
            if (key != null) totals.add(new Local(key, result.getLong(2), result.getLong(3)));
          }
        }
      }
      return totals;
    }
  }

  // --- save ----------------------------------------------------------------------------------

  /**
   * Writes a checkpoint and returns the database id each saved player got given, in the order of
   * {@code players}.
   */
  public int[] save(Save save, ChangeFeed feed) throws SQLException {
    // One transaction covers players, totals, daily deltas and the feed notice, so a checkpoint
    // lands whole or not at all.
    try (Connection connection = connect()) {
      connection.setAutoCommit(false);
      try {
        Map<String, Integer> pending = new HashMap<>();
        // Players go first because totals and daily rows name players by index into
        // save.players(), and ids turns each index into a database id.
        int[] ids = players(connection, save.players());
        totals(connection, save, ids, pending);
        daily(connection, save, ids, pending);
        // The feed gets the same connection, so its notice commits or rolls back with the data. A
        // save with no players publishes nothing, even if it holds totals or daily rows.
        if (!save.players().isEmpty()) feed.publish(connection, "saved", serverName);
        connection.commit();
        // Stat ids first seen in this save enter the cache only after the commit.
        statIds.putAll(pending);
        return ids;
      } catch (SQLException | RuntimeException exception) {
        connection.rollback();
        throw exception;
      }
    }
  }

  /**
   * Returns database ids in the same order as players. For [A with dbId 0, B with dbId 12], A is
   * inserted straight away and gets its new id, B is updated in the batch, and the result is
   * [newId, 12].
   */
  private int[] players(Connection connection, List<PlayerRow> players) throws SQLException {
    int[] ids = new int[players.size()];
    try (PreparedStatement update =
        connection.prepareStatement(
            sql(
                "UPDATE {p}players SET name = ?, name_lower = ?, first_join = ?, last_seen = ?, "
                    + "hidden = CASE WHEN ? = 1 THEN ? ELSE hidden END, excluded = ? "
                    + "WHERE id = ?"))) {
      for (int index = 0; index < players.size(); index++) {
        PlayerRow player = players.get(index);
        // dbId 0 marks a player not yet known to the caller. The insert runs at once rather than
        // in the batch because its id is needed now.
        if (player.dbId() == 0) {
          ids[index] = insertPlayer(connection, player);
          continue;
        }
        // Known players keep their id and are updated in one batch sent after the loop.
        ids[index] = player.dbId();
        fill(update, player);
        update.setInt(8, player.dbId());
        update.addBatch();
      }
      update.executeBatch();
    }
    return ids;
  }

  /**
   * Sets parameters 1 to 7 of the player update; the caller sets the id as parameter 8.
   */
  private static void fill(PreparedStatement statement, PlayerRow player) throws SQLException {
    statement.setString(1, player.name());
    // The lower-cased name uses Locale.ROOT so the result doesn't depend on the default locale,
    // and a null name stays null.
    statement.setString(2, player.name() == null ? null : player.name().toLowerCase(Locale.ROOT));
    statement.setLong(3, player.firstJoin());
    statement.setLong(4, player.lastSeen());
    // Parameter 5 picks the branch of the CASE: with writeHidden false, the stored hidden column
    // is kept and parameter 6 is ignored.
    statement.setInt(5, player.writeHidden() ? 1 : 0);
    statement.setInt(6, player.hidden() ? 1 : 0);
    statement.setInt(7, player.excluded() ? 1 : 0);
  }

  /**
   * Looks the uuid up first, so a player passed with dbId 0 who already has a row is updated and
   * reuses that id rather than getting a second row.
   */
  private int insertPlayer(Connection connection, PlayerRow player) throws SQLException {
    int existing = playerId(connection, player.uuid());
    if (existing > 0) {
      try (PreparedStatement update =
          connection.prepareStatement(
              sql(
                  "UPDATE {p}players SET name = ?, name_lower = ?, first_join = ?, "
                      + "last_seen = ?, hidden = CASE WHEN ? = 1 THEN ? ELSE hidden END, "
                      + "excluded = ? WHERE id = ?"))) {
        fill(update, player);
        update.setInt(8, existing);
        update.executeUpdate();
      }
      return existing;
    }

    // A new row takes hidden straight from the player; writeHidden only matters when updating an
    // existing row.
    try (PreparedStatement insert =
        connection.prepareStatement(
            sql(
                database.dialect().insertIgnore()
                    + " INTO {p}players (uuid, name, name_lower, first_join, last_seen, hidden, "
                    + "excluded) VALUES (?, ?, ?, ?, ?, ?, ?)"))) {
      insert.setString(1, player.uuid().toString());
      insert.setString(2, player.name());
      insert.setString(
          3, player.name() == null ? null : player.name().toLowerCase(Locale.ROOT));
      insert.setLong(4, player.firstJoin());
      insert.setLong(5, player.lastSeen());
      insert.setInt(6, player.hidden() ? 1 : 0);
      insert.setInt(7, player.excluded() ? 1 : 0);
      insert.executeUpdate();
    }
    // The id is read back by uuid rather than from generated keys; 0 means the row still isn't
    // there.
    int id = playerId(connection, player.uuid());
    if (id == 0) throw new SQLException("couldn't add the player " + player.uuid());
    return id;
  }

  /**
   * Returns 0 when no row has this uuid; callers rely on real ids being above 0.
   */
  private int playerId(Connection connection, UUID uuid) throws SQLException {
    try (PreparedStatement statement =
        connection.prepareStatement(sql("SELECT id FROM {p}players WHERE uuid = ?"))) {
      statement.setString(1, uuid.toString());
      try (ResultSet result = statement.executeQuery()) {
        return result.next() ? result.getInt(1) : 0;
      }
    }
  }

  /** Replaces, never adds to, the row's total - repeating a checkpoint's a no-op. */
  private void totals(
      Connection connection, Save save, int[] ids, Map<String, Integer> pending)
      throws SQLException {
    // An empty list sends no statement and doesn't touch the stat cache.
    if (save.totals().isEmpty()) return;

    // Both forms overwrite value, raw and updated when the player, stat and server row already
    // exists; only the conflict syntax differs between MySQL and SQLite.
    String upsert =
        database.dialect() == Dialect.MYSQL
            ? "INSERT INTO {p}totals (player, stat, server, value, raw, updated) "
                + "VALUES (?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE value = VALUES(value), "
                + "raw = VALUES(raw), updated = VALUES(updated)"
            : "INSERT INTO {p}totals (player, stat, server, value, raw, updated) "
                + "VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT (player, stat, server) DO UPDATE SET "
                + "value = excluded.value, raw = excluded.raw, updated = excluded.updated";
    try (PreparedStatement statement = connection.prepareStatement(sql(upsert))) {
      for (TotalRow total : save.totals()) {
        statement.setInt(1, ids[total.player()]);
        statement.setInt(2, statId(connection, total.stat(), pending));
        statement.setInt(3, server);
        statement.setLong(4, total.value());
        statement.setLong(5, total.raw());
        // A readAt of 0 or less falls back to the save's time, so with readAt 0 and at 500 the
        // row's updated is 500. The combined load orders by this column to pick latest.
        statement.setLong(6, total.readAt() > 0 ? total.readAt() : save.at());
        statement.addBatch();
      }
      statement.executeBatch();
    }
  }

  /** Adds to the row's delta for the checkpoint's day. */
  private void daily(
      Connection connection, Save save, int[] ids, Map<String, Integer> pending)
      throws SQLException {
    // An empty list sends no statement.
    if (save.daily().isEmpty()) return;

    try (PreparedStatement statement = connection.prepareStatement(sql(addTo("daily", "day")))) {
      for (DailyRow day : save.daily()) {
        statement.setInt(1, ids[day.player()]);
        statement.setInt(2, statId(connection, day.stat(), pending));
        statement.setInt(3, server);
        // Every row in the save goes to the same day, save.day(). Because addTo adds, writing the
        // same checkpoint twice doubles the day's delta: two saves of 3 give 6.
        statement.setInt(4, save.day());
        statement.setLong(5, day.delta());
        statement.addBatch();
      }
      statement.executeBatch();
    }
  }

  /** Adds {@code delta} to the row's current figure - the days and the months. */
  private String addTo(String table, String period) {
    // For the daily table this builds INSERT INTO {p}daily (player, stat, server, day, delta)
    // VALUES (?, ?, ?, ?, ?). The period column is the fourth parameter.
    String sql =
        "INSERT INTO {p}"
            + table
            + " (player, stat, server, "
            + period
            + ", delta) VALUES (?, ?, ?, ?, ?)";
    // On conflict the incoming delta is added to the stored one; a stored 5 and a new 3 leave 8.
    return database.dialect() == Dialect.MYSQL
        ? sql + " ON DUPLICATE KEY UPDATE delta = delta + VALUES(delta)"
        : sql
            + " ON CONFLICT (player, stat, server, "
            + period
            + ") DO UPDATE SET delta = delta + excluded.delta";
  }

  // --- players ------------------------------------------------------------------------------

  /** Stores the new hiding and notes it for the rest - {@code uuid} is who to name in the feed. */
  public void hide(int player, UUID uuid, boolean hidden, ChangeFeed feed)
      throws SQLException {
    // The update and the feed notice share one transaction, so other servers hear of the change
    // only if it is stored.
    try (Connection connection = connect()) {
      connection.setAutoCommit(false);
      try (PreparedStatement statement =
          connection.prepareStatement(sql("UPDATE {p}players SET hidden = ? WHERE id = ?"))) {
        statement.setInt(1, hidden ? 1 : 0);
        statement.setInt(2, player);
        statement.executeUpdate();
        // The feed names the player by uuid, not by database id.
        feed.publish(connection, "player", uuid.toString());
        connection.commit();
      } catch (SQLException | RuntimeException exception) {
        connection.rollback();
        throw exception;
      }
    }
  }

  /** Whether the database says this player hides, or {@code null} if it doesn't know them yet. */
  public Boolean hidden(UUID player) throws SQLException {
    try (Connection connection = connect();
        PreparedStatement statement =
            connection.prepareStatement(
                sql("SELECT hidden FROM {p}players WHERE uuid = ?"))) {
      statement.setString(1, player.toString());
      try (ResultSet result = statement.executeQuery()) {
        // Returns a boxed Boolean so that a player with no row can be told apart from one who
        // isn't hiding.
        return result.next() ? result.getInt(1) != 0 : null;
      }
    }
  }

  // --- maintenance ---------------------------------------------------------------------------

  /** Folds up to the oldest {@code limit} saved days older than {@code beforeDay}, returning how many went. */
  public int fold(int beforeDay, int limit) throws SQLException {
    List<Integer> days = new ArrayList<>();
    try (Connection connection = connect()) {
      // Days come back in ascending order and reading stops at limit, so the oldest go first. With
      // days 10, 11 and 12 before 13 and a limit of 2, days 10 and 11 are folded and 2 is
      // returned. A limit of 0 or less folds nothing.
      try (PreparedStatement statement =
          connection.prepareStatement(
              sql(
                  "SELECT DISTINCT day FROM {p}daily WHERE server = ? AND day < ? "
                      + "ORDER BY day"))) {
        statement.setInt(1, server);
        statement.setInt(2, beforeDay);
        try (ResultSet result = statement.executeQuery()) {
          while (result.next() && days.size() < limit) days.add(result.getInt(1));
        }
      }
      // The day list is read in full before folding starts. Each day commits on its own, so if one
      // day fails, the days before it stay folded and the exception propagates.
      for (int day : days) foldDay(connection, day);
    }
    return days.size();
  }

  /**
   * Moves one day's deltas on this server into its month and deletes the day, all in one
   * transaction, so a delta is never counted in both tables or in neither.
   */
  private void foldDay(Connection connection, int day) throws SQLException {
    // foldDay turns auto-commit off itself and turns it back on in finally, leaving the connection
    // as fold handed it over for the next day.
    connection.setAutoCommit(false);
    try {
      // Every delta the day holds, for every player and stat - read it in, then delete, in one go.
      List<long[]> rows = new ArrayList<>();
      try (PreparedStatement statement =
          connection.prepareStatement(
              sql("SELECT player, stat, delta FROM {p}daily WHERE server = ? AND day = ?"))) {
        statement.setInt(1, server);
        statement.setInt(2, day);
        try (ResultSet result = statement.executeQuery()) {
          while (result.next())
            rows.add(
                new long[] {result.getInt(1), result.getInt(2), result.getLong(3)});
        }
      }
      // Calendar.month turns the day number into the month key that the monthly rows use.
      int month = Calendar.month(day);
      // The monthly upsert adds to the month's stored delta, so folding several days of one month
      // accumulates into a single row per player and stat.
      try (PreparedStatement upsert = connection.prepareStatement(sql(addTo("monthly", "month")))) {
        for (long[] row : rows) {
          upsert.setInt(1, (int) row[0]);
          upsert.setInt(2, (int) row[1]);
          upsert.setInt(3, server);
          upsert.setInt(4, month);
          upsert.setLong(5, row[2]);
          upsert.addBatch();
        }
        upsert.executeBatch();
      }
      // The delete runs after the monthly writes in the same transaction, so a failure before
      // commit leaves the day's rows in place.
      try (PreparedStatement delete =
          connection.prepareStatement(sql("DELETE FROM {p}daily WHERE server = ? AND day = ?"))) {
        delete.setInt(1, server);
        delete.setInt(2, day);
        delete.executeUpdate();
      }
      connection.commit();
    } catch (SQLException | RuntimeException exception) {
      connection.rollback();
      throw exception;
    } finally {
      // Runs whether the day committed or rolled back.
      connection.setAutoCommit(true);
    }
  }

  // --- history -------------------------------------------------------------------------------

  /** One day's delta for one stat; {@code stat} is the dictionary's key. */
  public record Day(int day, String stat, long delta) {}

  /** A player's daily deltas, and with {@code combined} each server's running totals. */
  public record History(List<Day> days, List<ServerValue> servers) {}

  /**
   * Reads a player's deltas from fromDay in day order, summed across servers when combined is set,
   * plus per-server totals only in combined mode.
   */
  public History history(int player, int fromDay, boolean combined) throws SQLException {
    try (Connection connection = connect()) {
      Map<Integer, String> stats = statNames(connection);
      var days = new ArrayList<Day>();
      try (PreparedStatement statement =
          connection.prepareStatement(
              sql(
                  "SELECT day, stat, SUM(delta) FROM {p}daily WHERE player = ? AND day >= ?"
                      + (combined ? "" : " AND server = " + server)
                      + " GROUP BY day, stat ORDER BY day"))) {
        statement.setInt(1, player);
        statement.setInt(2, fromDay);
        try (ResultSet result = statement.executeQuery()) {
          while (result.next()) {
            String key = stats.get(result.getInt(2));
            if (key != null) days.add(new Day(result.getInt(1), key, result.getLong(3)));
          }
        }
      }
      // Without combined the servers list is empty; the per-server query reuses this connection
      // and the stat names already read.
      List<ServerValue> servers = combined ? perServer(connection, stats, player) : List.of();
      return new History(days, servers);
    }
  }

  /** Each server's running total for one player. */
  public record ServerValue(String server, String stat, long value) {}

  /**
   * Opens its own connection and reads stat names before delegating to the private overload.
   */
  public List<ServerValue> perServer(int player) throws SQLException {
    try (Connection connection = connect()) {
      return perServer(connection, statNames(connection), player);
    }
  }

  private List<ServerValue> perServer(Connection connection, Map<Integer, String> stats, int player)
      throws SQLException {
    var out = new ArrayList<ServerValue>();
    // Covers every server, not just this one; each row gives the server's name, one stat and that
    // server's value.
    try (PreparedStatement statement =
        connection.prepareStatement(
            sql(
                "SELECT s.name, t.stat, t.value FROM {p}totals t "
                    + "JOIN {p}servers s ON s.id = t.server WHERE t.player = ?"))) {
      statement.setInt(1, player);
      try (ResultSet result = statement.executeQuery()) {
        while (result.next()) {
          String key = stats.get(result.getInt(2));
          if (key != null) out.add(new ServerValue(result.getString(1), key, result.getLong(3)));
        }
      }
    }
    return out;
  }

  // --- import --------------------------------------------------------------------------------

  /**
   * Writes the rows in one transaction, raising each non-counter total to the higher reading, and
   * returns how many total rows this server gained.
   */
  public int importRows(List<Imported> rows) throws SQLException {
    // Rows whose player already has a total for a stat keep it, except that non-counter values are
    // raised to a higher imported reading. The return value counts rows that are new for this
    // server.
    try (Connection connection = connect()) {
      // The count is taken before auto-commit is switched off, so it reflects only committed rows.
      long before = totalRows(connection);
      connection.setAutoCommit(false);
      Map<String, Integer> pending = new HashMap<>();
      try (PreparedStatement insert =
              connection.prepareStatement(
                  sql(
                      database.dialect().insertIgnore()
                          + " INTO {p}totals (player, stat, server, value, raw, updated) "
                          + "VALUES (?, ?, ?, ?, ?, ?)"));
          PreparedStatement raise =
              connection.prepareStatement(
                  sql(
                      "UPDATE {p}totals SET value = ? WHERE player = ? AND stat = ? AND "
                          + "server = ? AND value < ?"))) {
        for (Imported row : rows) {
          // Reuses the stored player if the uuid is known, otherwise inserts one, within this
          // transaction.
          int player = importPlayer(connection, row);
          for (var total : row.values().entrySet()) {
            insert.setInt(1, player);
            insert.setInt(2, statId(connection, total.getKey(), pending));
            insert.setInt(3, server);
            insert.setLong(4, total.getValue());
            // Counters store their value as raw; any other stat stores -1. A stat missing from
            // counters, or mapped to false or null, counts as a non-counter.
            insert.setLong(
                5, Boolean.TRUE.equals(row.counters().get(total.getKey())) ? total.getValue() : -1);
            insert.setLong(6, row.lastSeen());
            insert.addBatch();
          }
          // Each player's inserts are sent before the raises for that player, so the raise updates
          // see the rows just inserted.
          insert.executeBatch();

          // Counters are skipped here, so an existing counter row keeps its stored value even if
          // the import is higher.
          for (var total : row.values().entrySet()) {
            if (Boolean.TRUE.equals(row.counters().get(total.getKey()))) continue;
            raise.setLong(1, total.getValue());
            raise.setInt(2, player);
            // This second lookup for the same key is answered from pending or the cache, so it
            // adds no insert.
            raise.setInt(3, statId(connection, total.getKey(), pending));
            raise.setInt(4, server);
            raise.setLong(5, total.getValue());
            raise.addBatch();
          }
          raise.executeBatch();
        }
        // The cache is updated only after the commit, as in save.
        connection.commit();
        statIds.putAll(pending);
      } catch (SQLException | RuntimeException exception) {
        connection.rollback();
        throw exception;
      }
      // Auto-commit is restored before the second count so that it runs outside the finished
      // transaction.
      connection.setAutoCommit(true);
      // The difference of the two counts, narrowed to int: 40 rows before and 55 after returns 15.
      return (int) (totalRows(connection) - before);
    }
  }

  /**
   * The lookup comes first so a known player's stored name and hidden state are left as they are.
   */
  private int importPlayer(Connection connection, Imported row) throws SQLException {
    int existing = playerId(connection, row.uuid());
    if (existing > 0) return existing;
    // New players get first join 0, visible and not excluded, with the import's name and last-seen
    // time.
    return insertPlayer(
        connection,
        new PlayerRow(row.uuid(), 0, row.name(), 0, row.lastSeen(), false, false, false));
  }

  /**
   * Counts this server's total rows only; 0 if the query returns no row.
   */
  private long totalRows(Connection connection) throws SQLException {
    try (PreparedStatement statement =
        connection.prepareStatement(sql("SELECT COUNT(*) FROM {p}totals WHERE server = ?"))) {
      statement.setInt(1, server);
      try (ResultSet result = statement.executeQuery()) {
        return result.next() ? result.getLong(1) : 0;
      }
    }
  }

  // --- meta ----------------------------------------------------------------------------------

  /** Has this server done the thing named {@code key} before? */
  public boolean flag(String key) throws SQLException {
    // A flag is set when a meta row with the name exists; the stored value is never read.
    try (Connection connection = connect();
        PreparedStatement statement =
            connection.prepareStatement(sql("SELECT value FROM {p}meta WHERE name = ?"))) {
      // Flags are stored per server by suffixing the id, so key "welcome" on server 3 becomes
      // "welcome:3".
      statement.setString(1, key + ":" + server);
      try (ResultSet result = statement.executeQuery()) {
        return result.next();
      }
    }
  }

  /**
   * Writes the same per-server name as flag, with the value '1', using an insert-ignore.
   */
  public void setFlag(String key) throws SQLException {
    try (Connection connection = connect();
        PreparedStatement statement =
            connection.prepareStatement(
                sql(
                    database.dialect().insertIgnore()
                        + " INTO {p}meta (name, value) VALUES (?, '1')"))) {
      statement.setString(1, key + ":" + server);
      statement.executeUpdate();
    }
  }

  // --- boards (this server's) ----------------------------------------------------------------

  public record BoardRow(
      int id, String world, double x, double y, double z, float yaw, String stat, String period) {}

  /**
   * Only this server's boards, ordered by id.
   */
  public List<BoardRow> boards() throws SQLException {
    var boards = new ArrayList<BoardRow>();
    try (Connection connection = connect();
        PreparedStatement statement =
            connection.prepareStatement(
                sql(
                    "SELECT id, world, x, y, z, yaw, stat, period FROM {p}boards "
                        + "WHERE server = ? ORDER BY id"))) {
      statement.setInt(1, server);
      try (ResultSet result = statement.executeQuery()) {
        while (result.next())
          boards.add(
              new BoardRow(
                  result.getInt(1),
                  result.getString(2),
                  result.getDouble(3),
                  result.getDouble(4),
                  result.getDouble(5),
                  result.getFloat(6),
                  result.getString(7),
                  result.getString(8)));
      }
    }
    return boards;
  }

  /** Stores a new row and hands back its id, throwing if the database gave it none. */
  public int addBoard(BoardRow board) throws SQLException {
    // The board's own id is ignored; the database assigns one and it is read back from the
    // generated keys.
    try (Connection connection = connect();
        PreparedStatement statement =
            connection.prepareStatement(
                sql(
                    "INSERT INTO {p}boards (server, world, x, y, z, yaw, stat, period) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)"),
                Statement.RETURN_GENERATED_KEYS)) {
      statement.setInt(1, server);
      statement.setString(2, board.world());
      statement.setDouble(3, board.x());
      statement.setDouble(4, board.y());
      statement.setDouble(5, board.z());
      statement.setFloat(6, board.yaw());
      statement.setString(7, board.stat());
      statement.setString(8, board.period());
      statement.executeUpdate();
      try (ResultSet keys = statement.getGeneratedKeys()) {
        if (keys.next()) return keys.getInt(1);
      }
    }
    // Reached only when the driver returned no generated key.
    throw new SQLException("the new board got no id");
  }

  /**
   * Scoped to this server, so an id belonging to another server's board deletes nothing; returns
   * true if a row went.
   */
  public boolean removeBoard(int id) throws SQLException {
    try (Connection connection = connect();
        PreparedStatement statement =
            connection.prepareStatement(
                sql("DELETE FROM {p}boards WHERE id = ? AND server = ?"))) {
      statement.setInt(1, id);
      statement.setInt(2, server);
      return statement.executeUpdate() > 0;
    }
  }

  /** Row counts of the running totals, daily deltas and monthly deltas. */
  public long[] rowCounts() throws SQLException {
    // Counts cover every server, unlike totalRows.
    try (Connection connection = connect();
        Statement statement = connection.createStatement()) {
      long[] counts = new long[3];
      // The result array follows this order: index 0 totals, 1 daily, 2 monthly.
      String[] tables = {"totals", "daily", "monthly"};
      for (int i = 0; i < tables.length; i++) {
        // One Statement serves all three queries; each result set is closed before the next query
        // runs.
        try (ResultSet result =
            statement.executeQuery(sql("SELECT COUNT(*) FROM {p}" + tables[i]))) {
          counts[i] = result.next() ? result.getLong(1) : 0;
        }
      }
      return counts;
    }
  }

  /** One stored row of the players table. */
  public record LoadedPlayer(
      int dbId, UUID uuid, String name, long firstJoin, long lastSeen, boolean hidden,
      boolean excluded) {}

  /** One stored read: a total (day 0) or a single day's delta. */
  public record Value(int player, String stat, int day, long value, long latest) {}

  /**
   * What load returns: every player row, then the totals, then the daily deltas, all as read for
   * the requested scope.
   */
  public record Loaded(List<LoadedPlayer> players, List<Value> totals, List<Value> days) {}

  /** A local total with its raw reading alongside. */
  public record Local(String stat, long value, long raw) {}

  /**
   * A dbId of 0 means no database row is known yet, and save inserts one. writeHidden decides
   * whether an update overwrites the stored hidden flag.
   */
  public record PlayerRow(
      UUID uuid, int dbId, String name, long firstJoin, long lastSeen, boolean hidden,
      boolean excluded, boolean writeHidden) {}

  /**
   * player is an index into Save.players, not a database id. A readAt of 0 or less means the
   * save's own time is used.
   */
  public record TotalRow(int player, String stat, long value, long raw, long readAt) {}

  /**
   * player is an index into Save.players; the day comes from the Save, not the row.
   */
  public record DailyRow(int player, String stat, long delta) {}

  /**
   * day is the day every daily row is added to, and at is the fallback update time for totals
   * without their own reading time.
   */
  public record Save(
      List<PlayerRow> players, List<TotalRow> totals, List<DailyRow> daily, int day, long at) {}

  /**
   * values holds the readings by stat key; counters marks which of those keys are counters, and
   * any key not marked true is treated as a non-counter.
   */
  public record Imported(
      UUID uuid, String name, long lastSeen, Map<String, Long> values,
      Map<String, Boolean> counters) {}
}
