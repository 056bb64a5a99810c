package model3;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/** Opens a fresh in-memory H2 database for a test, the way the start opens its database. */
public final class TestDb {

    /**
     * Numbers each new database, so no two tests share one.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    private TestDb() {
    }

    /** A connected SBdb on a new in-memory database, its user "TST". */
    public static SBdb open() throws SQLException {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive with no connection open, until the
        // JVM ends, so a second connection by URL sees the same data.
        return open("jdbc:h2:mem:test" + COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
    }

    /** A connected SBdb on the database at that URL (a second connection to the same one, say). */
    public static SBdb open(String url) throws SQLException {
        Properties settings = new Properties();
        settings.setProperty("url", url);
        settings.setProperty("user", "TST");
        return Main.open(settings);
    }

    /** The number of rows of that table. */
    public static int count(SBdb db, String table) throws SQLException {
        try (Statement s = db.getDatabase().createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + table)) {
            // COUNT(*) always returns exactly one row.
            rs.next();
            return rs.getInt(1);
        }
    }

    public static void close(SBdb db) throws SQLException {
        db.getConnectionManager().closePersistentConnectionAndConnectionFactory();
    }
}
