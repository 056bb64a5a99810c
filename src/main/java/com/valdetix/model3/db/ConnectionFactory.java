package com.valdetix.model3.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A source of database connections, with the prefix its tables carry.
 */
public interface ConnectionFactory {

    Connection getConnection() throws SQLException;

    String getTablePrefix();

    void close();
}
