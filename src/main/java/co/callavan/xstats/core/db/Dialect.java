package co.callavan.xstats.core.db;

/** The SQL dialect behind a {@link Database}, and the handful of spellings that differ. */
public enum Dialect {

    /**
     * In SQLite, INTEGER PRIMARY KEY is the rowid, so ids are assigned on insert without
     * AUTOINCREMENT. The id of a deleted top row can be given out again.
     */
    SQLITE("INTEGER PRIMARY KEY", "BLOB", "INSERT OR IGNORE", ""),
    /**
     * InnoDB gives the transactions publish relies on; utf8mb4 stores any Unicode character.
     */
    MYSQL("BIGINT PRIMARY KEY AUTO_INCREMENT", "MEDIUMBLOB", "INSERT IGNORE",
            " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

    private final String rowId;
    private final String blob;
    private final String insertIgnore;
    private final String tableOptions;

    Dialect(String rowId, String blob, String insertIgnore, String tableOptions) {
        this.rowId = rowId;
        this.blob = blob;
        this.insertIgnore = insertIgnore;
        this.tableOptions = tableOptions;
    }

    /** Per-table options appended to {@code CREATE TABLE}; the {@code {table}} placeholder. */
    public String tableOptions() {
        return tableOptions;
    }

    /** Auto-incrementing primary key column; the {@code {rowid}} placeholder. */
    public String rowId() {
        return rowId;
    }

    /** Large binary column type; the {@code {blob}} placeholder. */
    public String blob() {
        return blob;
    }

    /** A beginning-of-insert clause that ignores duplicates. */
    public String insertIgnore() {
        return insertIgnore;
    }
}
