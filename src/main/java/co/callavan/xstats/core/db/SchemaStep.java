package co.callavan.xstats.core.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One change to a database's tables, numbered so a database that missed it catches up.
 *
 * <p>Steps should be harmless to run twice; {@link #of(int, String, String...)} ignores
 * MySQL's errors for something that is already there.
 */
public record SchemaStep(
        int version,
        String description,
        Work work
) {

    /**
     * Whether a failed statement only found its work already done: on MySQL, a table
     * that already exists (1050) or an index name already in use (1061).
     */
    private static boolean alreadyThere(Database database, SQLException e) {
        // These are MySQL server error numbers. On SQLite nothing counts as already there, so its
        // statements need IF NOT EXISTS to run twice.
        return database.dialect() == Dialect.MYSQL
                && (e.getErrorCode() == 1050 || e.getErrorCode() == 1061);
    }

    /** A step that is just statements. */
    public static SchemaStep of(int version, String description, String... statements) {
        return new SchemaStep(version, description, (connection, database) -> {
            try (Statement statement = connection.createStatement()) {
                for (String sql : statements) {
                    try {
                        // One Statement runs every SQL string in turn; an ignored error moves on
                        // to the next.
                        statement.execute(database.sql(sql));
                    } catch (SQLException e) {
                        if (!alreadyThere(database, e)) throw e;
                    }
                }
            }
        });
    }

    /** The work one step does, on the given connection and database. */
    @FunctionalInterface
    public interface Work {
        void run(Connection connection, Database database) throws SQLException;
    }
}
