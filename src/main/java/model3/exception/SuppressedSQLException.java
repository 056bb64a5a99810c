package model3.exception;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import model3.ConnectionProvider;

/**
 * An SQLException carried as an unchecked exception, for callers that cannot declare it.
 */
public class SuppressedSQLException extends RuntimeException {

    private static final Logger LOGGER = Logger.getLogger(SuppressedSQLException.class.getName());

    private SuppressedSQLException(String message, SQLException cause) {
        super(message, cause);
    }

    /** Rolls the connection back, then wraps the exception; a failed rollback is only logged. */
    public static SuppressedSQLException withRollback(String message, SQLException ex, ConnectionProvider conn) {
        try {
            // The rollback runs before wrapping. If it fails, that is only logged SEVERE, and the
            // original exception is still the cause returned.
            conn.rollback();
        } catch (SQLException rollbackEx) {
            LOGGER.log(Level.SEVERE, "Rollback failed after: " + message, rollbackEx);
        }
        return new SuppressedSQLException(message, ex);
    }

    public static SuppressedSQLException withoutRollback(SQLException ex) {
        // The message is the SQLException's own. No rollback is attempted.
        return new SuppressedSQLException(ex.getMessage(), ex);
    }
}
