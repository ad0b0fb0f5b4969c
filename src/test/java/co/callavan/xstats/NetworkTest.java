/*
 * Checks that two servers sharing one MySQL-type database see each other's saves and privacy
 * changes. Server a is the plugin, started with network enabled and a random table prefix. Server
 * b is a Store and a ChangeFeed opened on the same tables; it subscribes to the saved and player
 * topics and records what it hears. The class is skipped unless the XSTATS_TEST_MYSQL environment
 * variable names a host, and afterwards the tables under the prefix are dropped. Assertions wait
 * with await and repeated saves, because changes arrive through feed checks rather than at once.
 */
package co.callavan.xstats;

import co.callavan.xstats.api.XStatsApi;
import co.callavan.xstats.core.db.ChangeFeed;
import co.callavan.xstats.core.db.Database;
import co.callavan.xstats.core.db.NetworkSettings;
import co.callavan.xstats.core.db.StorageSettings;
import co.callavan.xstats.storage.Store;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import org.bukkit.Statistic;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Job 20: server "a" is xStats in the stand-in; server "b" is a Store and ChangeFeed of its own. */
class NetworkTest extends ServerTest {
    static final String HOST = System.getenv("XSTATS_TEST_MYSQL");
    /**
     * A prefix of "xt", eight hex digits and "_" gives each run tables of its own in the shared
     * database.
     */
    static final String PREFIX = "xt" + HexFormat.of().toHexDigits(ThreadLocalRandom.current().nextInt()) + "_";
    static final Logger LOG = Logger.getLogger("b");
    /**
     * Stays null when the class is skipped, which dropTables checks.
     */
    static Store b;
    static ChangeFeed feed;
    /** What b heard from a, as topic:payload. */
    static final List<String> heard = new CopyOnWriteArrayList<>();

    static StorageSettings storage() {
        // Matches the storage block written into a's config, so both servers read and write the
        // same tables.
        return new StorageSettings(StorageSettings.Type.MYSQL, PREFIX,
                new StorageSettings.MySql(HOST, 3306, "xstats_test", "xstats", "xstats", ""));
    }

    @BeforeAll
    static void servers() throws Exception {
        // Aborts the whole class as skipped, not failed, when no host is given.
        assumeTrue(HOST != null, "XSTATS_TEST_MYSQL names no MariaDB");
        start("server-name: a\nstorage:\n  type: mysql\n  table-prefix: " + PREFIX + "\n  mysql:\n"
                + "    host: " + HOST + "\n    database: xstats_test\n    username: xstats\n"
                + "    password: xstats\nnetwork:\n  enabled: true\n  check-every: 1\n");
        b = Store.open(storage(), Files.createTempDirectory("b"), "b");
        // A check interval of 1 matches a's check-every, so b and a notice changes at the same
        // pace.
        feed = ChangeFeed.open(b.database(), new NetworkSettings(true, 1), LOG);
        for (String topic : List.of("saved", "player"))
            feed.subscribe(topic, change -> heard.add(topic + ":" + change.payload()));
        // b's feed runs on a's task runner.
        feed.start(xstats.tasks());
    }

    @AfterAll
    static void dropTables() throws Exception {
        if (b == null) return;
        // The feed and server stop before their tables are dropped.
        feed.close();
        stopServer();
        try (Connection connection = b.connect(); Statement statement = connection.createStatement()) {
            for (String table : List.of("servers", "stats", "players", "totals", "daily", "monthly",
                    "boards", "sources", "meta", "changes"))
                statement.execute("DROP TABLE IF EXISTS " + PREFIX + table);
        }
    }

    /** Saves on a until its kills board shows the line. */
    static void boardShows(String line) {
        // Each attempt saves again, so a re-reads its board after taking in b's changes.
        await(() -> {
            save();
            return run(console(), "lb kills", "Player kills").stream().anyMatch(l -> l.contains(line));
        });
    }

    /** A save on b of a player's kills there. */
    static int saveOnB(UUID id, String name, long kills, ChangeFeed through) throws Exception {
        long now = System.currentTimeMillis();
        // One player row and one kills total, stamped now; the first element of the returned array
        // is the player's row, which hide takes later.
        return b.save(new Store.Save(List.of(new Store.PlayerRow(id, 0, name, now, now, false, false, false)),
                List.of(new Store.TotalRow(0, "kills", kills, kills, now)), List.of(),
                xstats.engine().today(), now), through)[0];
    }

    @Test
    void savesAndPrivacyCrossTheNetwork() throws Exception {
        StandInPlayer steve = server.join("Steve");
        UUID id = steve.getUniqueId();
        steve.setStatistic(Statistic.PLAYER_KILLS, 7);
        save();
        // a publishes its own saves under its server name, from server-name in its config.
        await(() -> heard.contains("saved:a"));

        // b's 5 kills are added to a's 7 on a's board.
        int row = saveOnB(id, "Steve", 5, feed);
        // b's 5 kills and a's 7 add up to 12 on a's board.
        boardShows("Steve - 12");

        // /stats private on b hides Steve on a; on a, it shows him again on b.
        b.hide(row, id, true, feed);
        // The hide goes out through b's feed and reaches a.
        await(() -> XStatsApi.get().isPrivate(id));
        run(steve, "stats private", "on the website");
        await(() -> heard.contains("player:" + id));
        // The player message a publishes clears the hidden flag that b reads.
        assertFalse(b.hidden(id));
    }

    @Test
    void missedChangesAreReadAgainAndSqliteHasNoFeed() throws Exception {
        // A save b's feed never told of is read after a jump of more ids than a waits for.
        saveOnB(UUID.randomUUID(), "Alex", 20, ChangeFeed.off());
        try (Connection connection = b.connect(); Statement statement = connection.createStatement()) {
            statement.execute("ALTER TABLE " + PREFIX + "changes AUTO_INCREMENT = 1000000");
        }
        feed.publish("ping", "");
        // The ping triggers the read of the missed save, and the board then shows Alex's 20 kills.
        boardShows("Alex - 20");

        Database sqlite = Database.open(StorageSettings.defaults(""), Files.createTempDirectory("s").resolve("s.db"));
        // A SQLite database has no feed even with network enabled: on() is false.
        assertFalse(ChangeFeed.open(sqlite, new NetworkSettings(true, 1), LOG).on());
    }
}
