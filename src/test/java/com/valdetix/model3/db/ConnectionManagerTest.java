/*
 * Checks a ConnectionManager obtained through TestDb on an in-memory H2 database. Its persistent
 * connection runs without auto-commit, so a row it inserts reaches a second connection only after
 * commitPersistentConnection, and a rolled-back delete leaves the row there. Closing is checked by
 * counting H2 sessions from a direct JDBC connection.
 */
package com.valdetix.model3.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import model3.TestDb;

import org.junit.jupiter.api.Test;

class ConnectionManagerTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
     * direct DriverManager connection below reaches the same data.
     */
    private static final String URL = "jdbc:h2:mem:cmtest;DB_CLOSE_DELAY=-1";

    @Test
    void persistentConnectionOpenedByTheStart() throws Exception {
        ConnectionManager cm = TestDb.open(URL).getConnectionManager();
        Connection pc = cm.getPersistentConnection().getConnection();
        assertFalse(pc.getAutoCommit());
        assertEquals(DBType.H2, cm.getDBType());
        assertTrue(cm.isConnectionValid());
        try (Connection other = cm.getNewConnection(); Statement stmt = pc.createStatement()) {
            assertFalse(other.getAutoCommit());
            stmt.executeUpdate("INSERT INTO lithdict VALUES (9001, 'Chalk')");
            // Zero shows the insert is still uncommitted on the persistent connection.
            assertEquals(0, count(other, "lithdict WHERE lith_id=9001"));
            cm.commitPersistentConnection();
            assertEquals(1, count(other, "lithdict WHERE lith_id=9001"));
            stmt.executeUpdate("DELETE FROM lithdict WHERE lith_id=9001");
            cm.rollbackPersistentConnection();
            assertEquals(1, count(other, "lithdict WHERE lith_id=9001"));
        }
        try (Connection direct = DriverManager.getConnection(URL, "sa", "")) {
            // More than one session means the manager's connections are still open beside the
            // direct one.
            assertTrue(count(direct, "INFORMATION_SCHEMA.SESSIONS") > 1);
            cm.closePersistentConnectionAndConnectionFactory();
            assertTrue(pc.isClosed());
            assertFalse(cm.isPersistentConnectionPresent());
            // The pool is closed: only this direct session is left on the database.
            assertEquals(1, count(direct, "INFORMATION_SCHEMA.SESSIONS"));
        }
    }

    /**
     * Runs SELECT COUNT(*) over the given text, which may carry a WHERE clause, and returns the
     * single value.
     */
    private static int count(Connection c, String from) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + from)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
