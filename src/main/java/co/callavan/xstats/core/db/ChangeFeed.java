package co.callavan.xstats.core.db;

import co.callavan.xstats.core.task.Tasks;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Lets every server on a network hear what other servers changed, through a change feed in
 * the database. Each server records the changes it makes, and reads the others' every few
 * seconds.
 *
 * <p>This is not a second copy of the data. The tables already hold everything; a change
 * says what moved, and a server that hears it reads the newer state itself. The change can
 * be lost without data being lost: a server that comes back from a pause, or one that fell
 * too far behind, is told to read again from the database.
 */
public final class ChangeFeed implements AutoCloseable {

    /** Most changes read from the database on one pass. */
    static final int BATCH = 500;
    /** Longest a change's data may be. */
    public static final int MAX_PAYLOAD = 1024;
    /** How long to wait for one that was not there on an earlier pass. */
    static final long GAP_WAIT_MS = 15_000;
    /** Most missing ids between two changes that are remembered and waited for. */
    static final int MAX_GAP = 1_000;
    /** Most missing ids to keep waiting for at once. */
    static final int MAX_WAITING = 5_000;
    /** Changes are kept this long. */
    static final long KEEP_MS = Duration.ofMinutes(10).toMillis();
    /**
     * How often old changes are deleted. Pruning only happens inside a pass, so it runs at most
     * once a pass and on the reading connection.
     */
    static final long PRUNE_EVERY_MS = Duration.ofMinutes(1).toMillis();

    private final Database database;
    private final String origin;
    private final Duration period;
    private final Logger logger;
    /**
     * False only for a feed made by off(), where database, origin and logger are null; publish and
     * start return before touching them.
     */
    private final boolean on;
    private final Map<String, List<Consumer<Change>>> subscribers = new ConcurrentHashMap<>();
    private final List<Runnable> resyncs = new CopyOnWriteArrayList<>();
    /**
     * Lets only one pass run at a time, so high, gaps, lastPrune, failing, lastWorked and behind
     * need no other locking. A pass that finds one still running just returns.
     */
    private final AtomicBoolean checking = new AtomicBoolean();

    /** Highest id seen from the table. */
    private long high;
    /** Ids that have not arrived yet, and when they were noticed. */
    private final TreeMap<Long, Long> gaps = new TreeMap<>();
    private long lastPrune;
    private boolean failing;
    /** When the table was last read. A server can sleep through several passes of the task. */
    private long lastWorked;
    /** The other servers have changed more rows than this server waits for. */
    private boolean behind;
    /**
     * Volatile because start and close may run on other threads than the scheduled task.
     */
    private volatile ScheduledTask task;
    private volatile boolean closed;

    ChangeFeed(Database database, String origin, Duration period, Logger logger, boolean on) {
        this.database = database;
        this.origin = origin;
        this.period = period;
        this.logger = logger;
        this.on = on;
    }

    /** A feed that does nothing. */
    public static ChangeFeed off() {
        // Every field is empty; close still works because task stays null.
        return new ChangeFeed(null, null, Duration.ZERO, null, false);
    }

    /**
     * Turns the configured network mode into a working feed, or decides it cannot.
     *
     * <p>It throws only if the changes table can't be set up. With network mode off, or on
     * SQLite, it hands back a feed that does nothing.
     */
    public static ChangeFeed open(Database database, NetworkSettings settings, Logger logger)
            throws DatabaseException {
        if (!settings.enabled()) return off();
        // Only MySQL is checked for: any other dialect is left without a feed.
        if (database.dialect() != Dialect.MYSQL) {
            // Not an error: the plugin still runs, on its own.
            logger.warning("network.enabled is on, but storage.type is sqlite. Servers can only share"
                    + " changes through a MySQL or MariaDB database they all use; until then, network"
                    + " mode is off.");
            return off();
        }
        ChangeFeed feed = new ChangeFeed(database, newOrigin(),
                Duration.ofSeconds(settings.checkEvery()), logger, true);
        feed.prepare();
        return feed;
    }

    /** Makes up this server's name, written on every change it makes. */
    static String newOrigin() {
        // 8 random bytes give 16 hex characters, exactly the width of the origin column. A fresh
        // name is made on every start.
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        return HexFormat.of().formatHex(random);
    }

    /** Creates the changes table and lines this server up with everything already in it. */
    void prepare() throws DatabaseException {
        try (Connection connection = database.connect()) {
            try (Statement statement = connection.createStatement()) {
                statement.execute(database.sql("CREATE TABLE IF NOT EXISTS {p}changes ("
                        + "id {rowid}, origin VARCHAR(16) NOT NULL, topic VARCHAR(64) NOT NULL,"
                        + " payload VARCHAR(" + MAX_PAYLOAD + ") NOT NULL, created BIGINT NOT NULL"
                        + "){table}"));
            }
            // Changes already in the table are not delivered; reading starts after them.
            try (Statement statement = connection.createStatement();
                 ResultSet found = statement.executeQuery(database.sql("SELECT MAX(id) FROM {p}changes"))) {
                // MAX(id) on an empty table returns one row holding NULL, and getLong reads that
                // as 0; either way reading starts after id 0.
                high = found.next() ? found.getLong(1) : 0;
            }
            // Both clocks start now, so the first pass neither prunes at once nor counts as a long
            // pause.
            lastPrune = System.currentTimeMillis();
            lastWorked = lastPrune;
        } catch (SQLException e) {
            throw new DatabaseException("Couldn't set up network mode's changes table in "
                    + database.description() + ": " + e.getMessage(), e);
        }
    }

    public boolean on() {
        return on;
    }

    /** Starts reading the other servers. */
    public void start(Tasks tasks) {
        // After close this always returns, so a closed feed cannot be started again; a second
        // start is ignored.
        if (!on || task != null || closed) return;
        task = tasks.asyncRepeating(this::check, period, period);
    }

    @Override
    public void close() {
        closed = true;
        ScheduledTask task = this.task;
        if (task != null) {
            task.cancel();
            this.task = null;
        }
    }

    /** Runs {@code subscriber} for every change on a topic made by another server. */
    public void subscribe(String topic, Consumer<Change> subscriber) {
        // A copy-on-write list, so deliver can walk it while another thread subscribes.
        subscribers.computeIfAbsent(topic, key -> new CopyOnWriteArrayList<>()).add(subscriber);
    }

    /** Runs {@code rescan} whenever this server may have missed changes. */
    public void onResync(Runnable rescan) {
        resyncs.add(rescan);
    }

    /**
     * Records a change, inside the caller's transaction so it appears exactly when the data
     * does.
     *
     * <p>{@code payload} says what changed: usually a row's id, never the row itself.
     */
    public void publish(Connection connection, String topic, String payload) throws SQLException {
        if (!on) return;
        // The limits match the table's columns: topic VARCHAR(64), payload VARCHAR(MAX_PAYLOAD).
        if (topic.isEmpty() || topic.length() > 64 || payload.length() > MAX_PAYLOAD) {
            throw new IllegalArgumentException("A change's topic is 1 to 64 characters and its"
                    + " payload at most " + MAX_PAYLOAD + "; send an id and let the other servers"
                    + " read the rest.");
        }
        try (PreparedStatement statement = connection.prepareStatement(database.sql(
                "INSERT INTO {p}changes (origin, topic, payload, created) VALUES (?, ?, ?, ?)"))) {
            statement.setString(1, origin);
            statement.setString(2, topic);
            statement.setString(3, payload);
            // This is the publishing server's clock, but prune compares it with the pruning
            // server's clock. Clocks that differ change how long a row is kept.
            statement.setLong(4, System.currentTimeMillis());
            statement.executeUpdate();
        }
    }

    /** Records a change on its own connection. */
    public void publish(String topic, String payload) throws SQLException {
        if (!on) return;
        try (Connection connection = database.connect()) {
            publish(connection, topic, payload);
        }
    }

    /** Called on the async thread by the scheduled task. */
    void check() {
        check(System.currentTimeMillis());
    }

    /** Reads the other servers' changes, as of {@code now}. */
    void check(long now) {
        if (closed || !checking.compareAndSet(false, true)) return;
        try {
            // After failed passes or a long pause, changes may have been missed; have
            // whatever reads rows read them again.
            boolean slept = failing || now - lastWorked > KEEP_MS / 2;
            poll(now);
            // Set only after a pass that worked, so time spent failing adds up toward a resync.
            lastWorked = now;
            if (failing) {
                failing = false;
                logger.info("Network mode is reading other servers' changes again.");
            }
            // The resync runs after high has moved on. Rows read again show the newer state, and
            // those changes are not delivered a second time.
            if (slept || behind) {
                behind = false;
                resync();
            }
        } catch (SQLException | RuntimeException e) {
            // Warn once until a pass works again.
            if (!failing) {
                failing = true;
                logger.log(Level.WARNING, "Couldn't read other servers' changes from "
                        + database.description() + "; trying again every " + period.toSeconds() + "s.", e);
            }
        } finally {
            checking.set(false);
        }
    }

    /**
     * Reads the new changes and the ones still missing, and gives up on the ones waited for
     * too long.
     */
    void poll(long now) throws SQLException {
        List<Change> changes = new ArrayList<>();
        List<String> origins = new ArrayList<>();
        try (Connection connection = database.connect()) {
            // The ids still missing first, so a change that was in flight is not lost when the
            // table moved past it. When there are more than one pass may read, the rest wait
            // for the next pass.
            if (!gaps.isEmpty()) {
                // The TreeMap gives the lowest ids first, at most BATCH of them. The ids are
                // Longs, so the text is only digits and commas.
                String waiting = gaps.keySet().stream().limit(BATCH).map(String::valueOf)
                        .collect(Collectors.joining(","));
                read(connection, "SELECT id, origin, topic, payload, created FROM {p}changes"
                        + " WHERE id IN (" + waiting + ")", null, changes, origins);
            }
            read(connection, "SELECT id, origin, topic, payload, created FROM {p}changes"
                    + " WHERE id > ? ORDER BY id LIMIT " + BATCH, high, changes, origins);

            // changes and origins are filled together by read, so index i in one matches index i
            // in the other. Rows for missing ids come before the new ones.
            for (int i = 0; i < changes.size(); i++) {
                Change change = changes.get(i);
                if (change.id() > high) {
                    // Auto-increment ids are handed out at insert but become visible at commit, so
                    // a lower id can show up later. Example: with high 10, a change with id 14
                    // leaves 11, 12 and 13 waited for.
                    long missing = change.id() - high - 1;
                    if (missing <= MAX_GAP) {
                        for (long id = high + 1; id < change.id(); id++) gaps.put(id, now);
                    } else {
                        // Too many missing to wait for; read everything again instead.
                        behind = true;
                    }
                    // high moves even past a gap too large to remember; the resync covers what
                    // lies between.
                    high = change.id();
                } else if (gaps.remove(change.id()) == null) {
                    // Seen already, or a duplicate: nothing more to do.
                    continue;
                }
                // This server's own changes still move high and fill gaps, but are not delivered
                // back to it.
                if (!origin.equals(origins.get(i))) deliver(change);
            }
            // A gap that has waited this long is given up on.
            gaps.values().removeIf(first -> now - first > GAP_WAIT_MS);
            // Bounds the memory.
            while (gaps.size() > MAX_WAITING) gaps.pollFirstEntry();

            if (now - lastPrune >= PRUNE_EVERY_MS) {
                lastPrune = now;
                prune(connection, now);
            }
        }
    }

    private void read(Connection connection, String sql, Long afterId, List<Change> changes,
                      List<String> origins) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(database.sql(sql))) {
            if (afterId != null) statement.setLong(1, afterId);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Change leaves out the origin; it is kept in origins at the same index.
                    changes.add(new Change(rows.getLong(1), rows.getString(3), rows.getString(4),
                            rows.getLong(5)));
                    origins.add(rows.getString(2));
                }
            }
        }
    }

    private void resync() {
        // Every resync runs even if an earlier one throws.
        for (Runnable resync : resyncs) {
            try {
                resync.run();
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Reading again after missed network changes failed", e);
            }
        }
    }

    private void deliver(Change change) {
        for (Consumer<Change> subscriber : subscribers.getOrDefault(change.topic(), List.of())) {
            try {
                subscriber.accept(change);
            } catch (RuntimeException e) {
                // One subscriber's fault must not leave the rest unaware.
                logger.log(Level.WARNING, "Handling another server's '" + change.topic()
                        + "' change failed", e);
            }
        }
    }

    /** Deletes old changes that no gap is still waiting for. */
    private void prune(Connection connection, long now) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(database.sql(
                "DELETE FROM {p}changes WHERE id < ? AND created < ?"))) {
            // Only below the read point, and below any gap still waiting.
            statement.setLong(1, gaps.isEmpty() ? high : Math.min(high, gaps.firstKey()));
            statement.setLong(2, now - KEEP_MS);
            statement.executeUpdate();
        }
    }

    /** One recorded change. */
    public record Change(long id, String topic, String payload, long created) {}

    long high() {
        return high;
    }

    /** Ids waiting for rows the feed has not returned. */
    int waitingFor() {
        return gaps.size();
    }
}
