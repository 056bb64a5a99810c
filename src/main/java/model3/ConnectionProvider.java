package model3;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A database connection with the helpers that the SQL-writing classes use with it.
 */
public interface ConnectionProvider {

    /**
     * The SQL writers create statements on this connection and close only those, never the
     * connection.
     */
    Connection getDatabase();

    /** The table's name as the database knows it (with the table prefix). */
    String DBTableName(String table);

    /** The query in the database's dialect. */
    String modQuery(String query);

    /** The next free value of an id column: its maximum plus one (1 when the table is empty). */
    int nextControl(String table, String column) throws SQLException;

    void commit() throws SQLException;

    void rollback() throws SQLException;
}
