/*
 * Configuration that Database.open turns into a connection: type chooses the SQLite or MySQL path,
 * tablePrefix must use only letters, digits and underscores or opening fails, and the mysql values
 * are only read when type is MYSQL.
 */
package co.callavan.xstats.core.db;

import co.callavan.xstats.core.config.Comment;
import co.callavan.xstats.core.config.Range;

/** Where the plugin keeps its data: a local SQLite file, or a shared MySQL/MariaDB database. */
public record StorageSettings(
        @Comment({"sqlite keeps everything in one file in the plugin's folder, with nothing to set up.",
                "mysql (or MariaDB) is for networks, or servers with a lot of history."})
        Type type,

        @Comment("Put in front of every table's name, so plugins and servers can share one database.")
        String tablePrefix,

        @Comment("Only for type: mysql.")
        MySql mysql) {

    // Database.open switches on this enum with no default branch, so a new constant needs its own
    // case there.
    public enum Type {
        SQLITE,
        MYSQL
    }

    public record MySql(
            String host,
            @Range(min = 1, max = 65535) int port,
            String database,
            String username,
            String password,
            @Comment("Extra connection settings, as in a JDBC URL: useSSL=true&serverTimezone=UTC.")
            String properties) {
    }

    // Starts on SQLite, with MySQL values that point at a local server on port 3306.
    public static StorageSettings defaults(String tablePrefix) {
        return new StorageSettings(Type.SQLITE, tablePrefix, new MySql(
                "localhost", 3306, "minecraft", "minecraft", "", ""));
    }
}
