package co.callavan.xstats.core.db;

/**
 * The database is unreachable or misconfigured, with a message a server owner can act on.
 */
public final class DatabaseException extends Exception {

    /**
     * Keeps the cause, so the driver's own error reaches the log.
     */
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseException(String message) {
        super(message);
    }
}
