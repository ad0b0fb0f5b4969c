/*
 * Checks the Database migration runner on a SQLite file in a temporary folder. The step helper
 * wraps SchemaStep.of so that each run of a step records its version in ran, which lets tests
 * count runs across calls. The query helper passes SQL through database.sql, which fills in {p}
 * with the table prefix, and returns the first column of the first row, or -1 when there is no
 * row. migrate returns the schema version it reached and keeps that version in the prefixed meta
 * table, where later calls and fresh Database objects on the same file read it.
 */
package co.callavan.xstats.core.db;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class DatabaseTest {

    @TempDir
    Path folder;

    private final List<Integer> ran = new ArrayList<>();

    private Database open() throws DatabaseException {
        // The deep/er folders don't exist yet; open creates them along with the file.
        return Database.open(StorageSettings.defaults("xs_"), folder.resolve("deep/er/stats.db"));
    }

    private SchemaStep step(int version, String... statements) {
        SchemaStep of = SchemaStep.of(version, "step " + version, statements);
        return new SchemaStep(version, of.description(), (connection, database) -> {
            ran.add(version);
            of.work().run(connection, database);
        });
    }

    private static long query(Database database, String sql) throws SQLException {
        try (Connection connection = database.connect(); Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(database.sql(sql))) {
            return rows.next() ? rows.getLong(1) : -1;
        }
    }

    @Test
    void stepsRunInOrderAndOnlyOnce() throws Exception {
        Database database = open();
        assertTrue(Files.isRegularFile(folder.resolve("deep/er/stats.db")));
        SchemaStep one = step(1, "CREATE TABLE {p}things (id {rowid}, data {blob}){table}");
        SchemaStep two = step(2, "INSERT INTO {p}things (data) VALUES (x'01')");
        // An empty list runs nothing and reports version 0.
        assertEquals(0, database.migrate(List.of()));
        assertEquals(2, database.migrate(List.of(one, two)));
        assertEquals(List.of(1, 2), ran);
        // A second call with the same steps returns 2 and runs none of them.
        assertEquals(2, database.migrate(List.of(one, two)));
        assertEquals(List.of(1, 2), ran);
        // A new step is caught up alone, by a fresh Database on the same file.
        SchemaStep three = step(3, "INSERT INTO {p}things (data) VALUES (x'02')");
        assertEquals(3, open().migrate(List.of(one, two, three)));
        assertEquals(List.of(1, 2, 3), ran);
        assertEquals(2, query(database, "SELECT COUNT(*) FROM {p}things"));
        // The prefix reaches the tables; {rowid} hands out keys.
        assertEquals(2, query(database, "SELECT MAX(id) FROM xs_things"));

        // A database from a newer version stops the start and runs nothing.
        var newer = assertThrows(DatabaseException.class, () -> database.migrate(List.of(one, two)));
        assertTrue(newer.getMessage().contains("newer version"), newer.getMessage());
        assertEquals(List.of(1, 2, 3), ran);
    }

    @Test
    void stepsMustBeNumberedFromOne() throws Exception {
        Database database = open();
        // Steps must start at 1 and rise by one. Starting at 2, jumping to 3 and repeating 1 are
        // each refused before any step runs, which the empty ran confirms.
        assertThrows(IllegalArgumentException.class, () -> database.migrate(List.of(step(2, "SELECT 1"))));
        assertThrows(IllegalArgumentException.class,
                () -> database.migrate(List.of(step(1, "SELECT 1"), step(3, "SELECT 1"))));
        assertThrows(IllegalArgumentException.class,
                () -> database.migrate(List.of(step(1, "SELECT 1"), step(1, "SELECT 1"))));
        assertTrue(ran.isEmpty());
    }

    @Test
    void aFailedStepIsRolledBackAndTriedAgain() throws Exception {
        Database database = open();
        SchemaStep one = step(1, "CREATE TABLE {p}a (n INTEGER)");
        // The third statement fails after a CREATE TABLE and an INSERT into a, and the rollback
        // has to undo both.
        SchemaStep broken = step(2, "CREATE TABLE {p}b (n INTEGER)", "INSERT INTO {p}a VALUES (1)", "NOT SQL");
        var failed = assertThrows(DatabaseException.class, () -> database.migrate(List.of(one, broken)));
        // The message names the failed version and the step's description.
        assertTrue(failed.getMessage().contains("schema 2 (step 2)"), failed.getMessage());
        // The stored version stays at 1, and neither table b nor the row in a survives, so the
        // whole step runs as one transaction.
        assertEquals(1, query(database, "SELECT value FROM {p}meta WHERE name = 'schema'"));
        assertEquals(0, query(database, "SELECT COUNT(*) FROM {p}a"));
        assertEquals(0, query(database, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'xs_b'"));
        // On SQLite nothing counts as already there: a repeated CREATE TABLE is an error.
        SchemaStep again = step(2, "CREATE TABLE {p}a (n INTEGER)");
        assertThrows(DatabaseException.class, () -> database.migrate(List.of(one, again)));
        SchemaStep fixed = step(2, "CREATE TABLE {p}b (n INTEGER)", "INSERT INTO {p}a VALUES (1)");
        assertEquals(2, database.migrate(List.of(one, fixed)));
        // Step one ran only on the first call; the broken, repeated and fixed step 2 ran once
        // each, which gives 1, 2, 2, 2.
        assertEquals(List.of(1, 2, 2, 2), ran);
        assertEquals(1, query(database, "SELECT COUNT(*) FROM {p}a"));
    }

    @Test
    void unsafePrefixesAreRefused() {
        // A hyphen, a semicolon and a backquote are each refused.
        for (String prefix : List.of("x-", "x;DROP", "t`")) {
            assertThrows(DatabaseException.class,
                    () -> Database.open(StorageSettings.defaults(prefix), folder.resolve("p.db")), prefix);
        }
        // The prefix is refused before the file is made, so no p.db is left behind.
        assertFalse(Files.exists(folder.resolve("p.db")));
    }
}
