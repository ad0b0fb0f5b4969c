/*
 * Lists the database tables as two numbered schema steps, kept in number order. Step 1 creates
 * servers, stats, players, totals, daily, monthly and boards tables. Step 2 adds a sources table
 * keyed by stat and server. The totals, daily, monthly and sources tables refer to players, stats
 * and servers through integer columns that match those tables' id columns. Each statement writes
 * the table prefix and dialect-specific parts as {p}, {rowid} and {table} placeholders.
 */
package co.callavan.xstats.storage;

import co.callavan.xstats.core.db.SchemaStep;

import java.util.List;

/**
 * Every table xStats keeps, as numbered schema steps.
 */
public final class Schema {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private Schema() {
    }

    /**
     * The index on totals covers stat, server and value, so one stat's rows on one server are
     * ordered by value.
     */
    public static final List<SchemaStep> STEPS = List.of(
        SchemaStep.of(1, "players, stats, totals, daily and monthly rows, boards",
            "CREATE TABLE IF NOT EXISTS {p}servers (id {rowid}, name VARCHAR(64) NOT NULL UNIQUE){table}",
            "CREATE TABLE IF NOT EXISTS {p}stats (id {rowid}, name VARCHAR(64) NOT NULL UNIQUE){table}",
            "CREATE TABLE IF NOT EXISTS {p}players (id {rowid}, uuid CHAR(36) NOT NULL UNIQUE, name VARCHAR(16), name_lower VARCHAR(16), first_join BIGINT NOT NULL, last_seen BIGINT NOT NULL, hidden SMALLINT NOT NULL, excluded SMALLINT NOT NULL){table}",
            "CREATE INDEX {p}players_name ON {p}players (name_lower)",
            "CREATE TABLE IF NOT EXISTS {p}totals (player INT NOT NULL, stat INT NOT NULL, server INT NOT NULL, value BIGINT NOT NULL, raw BIGINT NOT NULL, updated BIGINT NOT NULL, PRIMARY KEY (player, stat, server)){table}",
            "CREATE INDEX {p}totals_stat ON {p}totals (stat, server, value)",
            "CREATE TABLE IF NOT EXISTS {p}daily (player INT NOT NULL, stat INT NOT NULL, server INT NOT NULL, day INT NOT NULL, delta BIGINT NOT NULL, PRIMARY KEY (player, stat, server, day)){table}",
            "CREATE INDEX {p}daily_day ON {p}daily (day)",
            "CREATE TABLE IF NOT EXISTS {p}monthly (player INT NOT NULL, stat INT NOT NULL, server INT NOT NULL, month INT NOT NULL, delta BIGINT NOT NULL, PRIMARY KEY (player, stat, server, month)){table}",
            "CREATE TABLE IF NOT EXISTS {p}boards (id {rowid}, server INT NOT NULL, world VARCHAR(64) NOT NULL, x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL, yaw FLOAT NOT NULL, stat VARCHAR(64) NOT NULL, period VARCHAR(16) NOT NULL){table}"),
        // One row per (stat, server).
        SchemaStep.of(2, "the source each stat was read from",
            "CREATE TABLE IF NOT EXISTS {p}sources (stat INT NOT NULL, server INT NOT NULL, source VARCHAR(2048) NOT NULL, PRIMARY KEY (stat, server)){table}"));
}
