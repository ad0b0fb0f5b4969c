package co.callavan.xstats.core.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

/**
 * A shared connection factory that hides whether we're talking to SQLite or
 * MySQL, so storage code is written once against portable SQL.
 *
 * <p>SQL you pass through {@link #sql(String)} uses dialect placeholders rather
 * than driver-specific spellings:
 * <ul>
 *   <li>{@code {p}} — your table prefix, so plugins and servers can share one database;</li>
 *   <li>{@code {rowid}} — the auto-incrementing primary key type;</li>
 *   <li>{@code {blob}} — a large binary column;</li>
 *   <li>{@code {table}} — per-table options (MySQL storage engine) for {@code CREATE TABLE}.</li>
 * </ul>
 *
 * <p>Connections are opened on demand and closed by their owner ({@code try-with-resources}).
 * The driver must be on the classpath; it isn't bundled.
 */
public final class Database {

    /**
     * Loaded by name in load(); the driver classes are not bundled.
     */
    private static final String SQLITE_DRIVER = "org.sqlite.JDBC";
    private static final String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";

    private final Dialect dialect;
    private final String url;
    private final Properties properties;
    private final String prefix;
    private final String description;

    private Database(Dialect dialect, String url, Properties properties, String prefix, String description) {
        this.dialect = dialect;
        this.url = url;
        this.properties = properties;
        this.prefix = prefix;
        this.description = description;
    }

    /** Opens the database the configuration asks for, creating the SQLite file's folders. */
    public static Database open(StorageSettings settings, Path file) throws DatabaseException {
        String prefix = settings.tablePrefix();
        // Refuse anything that could break out of an identifier.
        if (!prefix.matches("[A-Za-z0-9_]*")) {
            throw new DatabaseException("storage.table-prefix can only use letters, digits and _.");
        }
        Database database = switch (settings.type()) {
            case SQLITE -> sqlite(file, prefix);
            case MYSQL -> mysql(settings.mysql(), prefix);
        };
        // Fail on open rather than on the first statement, with a message that says where.
        try (Connection connection = database.connect()) {
            if (database.dialect == Dialect.SQLITE) {
                try (Statement pragmas = connection.createStatement()) {
                    pragmas.execute("PRAGMA auto_vacuum=INCREMENTAL");
                    // WAL lets readers and a writer use the file without blocking each other.
                    pragmas.execute("PRAGMA journal_mode=WAL");
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException("Couldn't connect to " + database.description + ": " + e.getMessage(), e);
        }
        return database;
    }

    private static Database sqlite(Path file, String prefix) throws DatabaseException {
        load(SQLITE_DRIVER, "SQLite");
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new DatabaseException("Couldn't make the folder for " + file + ": " + e.getMessage(), e);
        }
        String url = "jdbc:sqlite:" + file.toAbsolutePath();
        return new Database(Dialect.SQLITE, url, new Properties(), prefix,
                "the SQLite database " + file.getFileName());
    }

    private static Database mysql(StorageSettings.MySql mysql, String prefix) throws DatabaseException {
        load(MYSQL_DRIVER, "MySQL");
        String url = "jdbc:mysql://" + mysql.host() + ":" + mysql.port() + "/" + mysql.database()
                + "?rewriteBatchedStatements=true&characterEncoding=utf8"
                + (mysql.properties().isBlank() ? "" : "&" + mysql.properties().strip());
        Properties properties = new Properties();
        properties.setProperty("user", mysql.username());
        properties.setProperty("password", mysql.password());
        // Without these a dead host hangs startup (or a worker) for the OS default.
        defaultTo(properties, mysql.properties(), "connectTimeout", "10000");
        defaultTo(properties, mysql.properties(), "socketTimeout", "300000");
        return new Database(Dialect.MYSQL, url, properties, prefix,
                "MySQL at " + mysql.host() + ":" + mysql.port() + "/" + mysql.database());
    }

    /**
     * Adds a connection property unless the user's own {@code properties} already
     * sets it - theirs win, because they spelled them out.
     */
    static void defaultTo(Properties properties, String userProperties, String name, String value) {
        // Example: with "useSSL=true&ConnectTimeout=5000" no connectTimeout is added, since names
        // match ignoring case. An empty string splits into one empty pair and matches nothing.
        for (String pair : userProperties.split("&")) {
            // Comparing name + "=" means a longer name that only starts with this one does not
            // count.
            if (pair.strip().regionMatches(true, 0, name + "=", 0, name.length() + 1)) return;
        }
        properties.setProperty(name, value);
    }

    private static void load(String driver, String name) throws DatabaseException {
        try {
            // Loading the class registers the driver with DriverManager.
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new DatabaseException("This server doesn't include the " + name
                    + " driver; Paper and Folia do.", e);
        }
    }

    public Dialect dialect() {
        return dialect;
    }

    /** Where this database is, for log messages: a file name or the MySQL host. */
    public String description() {
        return description;
    }

    /** A table's name with the configured prefix, for building SQL by hand. */
    public String table(String name) {
        return prefix + name;
    }

    /** Expands the dialect placeholders into real SQL. */
    public String sql(String template) {
        // Plain text replacement, so the same braces inside a string literal in the SQL are
        // replaced too.
        return template
                .replace("{p}", prefix)
                .replace("{rowid}", dialect.rowId())
                .replace("{blob}", dialect.blob())
                .replace("{table}", dialect.tableOptions());
    }

    /** Opens a new connection; the caller must close it. */
    public Connection connect() throws SQLException {
        // A new connection on every call; nothing is pooled.
        Connection connection = DriverManager.getConnection(url, properties);
        // Another connection may hold SQLite's lock for a moment; wait it out rather than
        // fail. (MySQL handles contention in the server.)
        if (dialect == Dialect.SQLITE) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA busy_timeout=5000");
                // NORMAL syncs at WAL checkpoints rather than every commit.
                statement.execute("PRAGMA synchronous=NORMAL");
            } catch (SQLException e) {
                // Closed before rethrowing, because the caller never receives it to close.
                connection.close();
                throw e;
            }
        }
        return connection;
    }

    /**
     * Brings the tables up to date.
     *
     * <p>Each step runs exactly once, inside a transaction, and its number is recorded,
     * so a step that fails part way is tried again later rather than skipped half done.
     * A database from a newer version of the plugin simply stops the start: it cannot be
     * understood, and guessing is how rows are lost.
     *
     * @return the version the tables were left at
     */
    public int migrate(List<SchemaStep> steps) throws DatabaseException {
        // Checked before connecting: steps must be numbered 1..n in list order. current ends at n,
        // or 0 for an empty list.
        int current = 0;
        for (SchemaStep step : steps) {
            if (step.version() != current + 1) {
                throw new IllegalArgumentException("Schema steps must be numbered 1, 2, 3...;"
                        + " found " + step.version() + " after " + current);
            }
            current = step.version();
        }
        try (Connection connection = connect()) {
            try (Statement statement = connection.createStatement()) {
                // Created outside any step, so the version can be read from a database that has
                // nothing yet.
                statement.execute(sql("CREATE TABLE IF NOT EXISTS {p}meta "
                        + "(name VARCHAR(64) PRIMARY KEY, value VARCHAR(255) NOT NULL){table}"));
            }
            int at = schemaVersion(connection);
            if (at > current) {
                throw new DatabaseException(description + " was made by a newer version"
                        + " (schema " + at + ", this one knows up to " + current + ")."
                        + " Update the plugin, or point it at another database.");
            }
            // Step i in the list is version i + 1. Example: at 2 and current 5 run versions 3, 4
            // and 5.
            for (SchemaStep step : steps.subList(at, current)) {
                // Each step gets its own transaction. On MySQL, DDL such as CREATE TABLE commits
                // implicitly, so rollback cannot undo it; this is why steps must be harmless to
                // run twice.
                connection.setAutoCommit(false);
                try {
                    step.work().run(connection, this);
                    setSchemaVersion(connection, step.version());
                    connection.commit();
                } catch (SQLException | RuntimeException e) {
                    connection.rollback();
                    // Nothing this step did was recorded, so the version is where it found it
                    // and the next start tries again.
                    throw new DatabaseException("Couldn't update " + description + " to schema "
                            + step.version() + " (" + step.description() + "): " + e.getMessage(), e);
                } finally {
                    connection.setAutoCommit(true);
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException("Couldn't read " + description + ": " + e.getMessage(), e);
        }
        return current;
    }

    /** The recorded schema version, or 0 when none is recorded yet. */
    private int schemaVersion(Connection connection) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(
                sql("SELECT value FROM {p}meta WHERE name = 'schema'"));
             ResultSet rows = query.executeQuery()) {
            return rows.next() ? Integer.parseInt(rows.getString(1)) : 0;
        }
    }

    private void setSchemaVersion(Connection connection, int version) throws SQLException {
        // Update the row, or insert it when there is none yet.
        try (PreparedStatement update = connection.prepareStatement(
                sql("UPDATE {p}meta SET value = ? WHERE name = 'schema'"))) {
            update.setString(1, Integer.toString(version));
            // No row updated means no version was recorded yet, so one is inserted.
            if (update.executeUpdate() > 0) return;
        }
        try (PreparedStatement insert = connection.prepareStatement(
                sql("INSERT INTO {p}meta (name, value) VALUES ('schema', ?)"))) {
            insert.setString(1, Integer.toString(version));
            insert.executeUpdate();
        }
    }
}
