package com.valdetix.model3.db;

import java.sql.Connection;

/**
 * The shared (master) connection as handed out by ConnectionManager; the connection may be null
 * when none is open.
 */
public class PersistentConnection {

    /**
     * Final, so handing out a different connection needs a new wrapper. Callers check for null
     * before use.
     */
    private final Connection connection;

    public PersistentConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
