package com.valdetix.model3.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * A wrapper for a single shared connection (master), any number of
 * (independent) connections, and connection-based data sources.
 */
public class ConnectionManager {

    private final ConnectionFactory factory;
    private Connection persistentConnection;
    private DatabaseMetaData persistentConnectionMetaData;
    private DBType persistentConnectionDBType;

    public ConnectionManager(ConnectionFactory factory) {
        this.factory = factory;
    }

    /**
     * Create a master connection with auto-commit disabled and the related
     * helper variables for database metadata.
     *
     * @throws SQLException
     */
    public void setupPersistentConnection() throws SQLException {
            // The metadata and DB type are read once from this connection. getConnectionMetaData()
            // and getDBType() return these cached values.
            persistentConnection = factory.getConnection();
            persistentConnection.setAutoCommit(false);
            persistentConnectionMetaData = persistentConnection.getMetaData();
            persistentConnectionDBType = getDBTypeFromMetaData(persistentConnectionMetaData);
    }
    
    /**
     * @return true if the model has an open shared (master) connection.
     */
    public boolean isPersistentConnectionPresent() {
        return persistentConnection != null;
    }

    /**
     * Get a new connection from the connection factory.
     *
     * @return a new connection with auto-commit disabled.
     * @throws java.sql.SQLException
     */
    public Connection getNewConnection() throws SQLException {
        // The caller owns the returned connection and must commit and close it, because
        // auto-commit is off.
        Connection c = factory.getConnection();
        c.setAutoCommit(false);
        return c;
    }
    
    public String getTablePrefix() {
        return factory.getTablePrefix();
    }

    /**
     * Get a wrapper around the  persistent connection.
     *
     * @return a wrapper around the persistent connection, which may itself be
     * null if none exists.
     */
    public PersistentConnection getPersistentConnection() {
        // The wrapper itself is never null, but it may wrap null when no persistent connection is
        // set up.
        return new PersistentConnection(persistentConnection);
    }

    /**
     * Get the current persistent connection's metadata.
     */
    public DatabaseMetaData getConnectionMetaData() {
        return persistentConnectionMetaData;
    }

    /**
     * Get the current persistent connection's DBType as determined from its
     * metadata.
     */
    public DBType getDBType() {
        return persistentConnectionDBType;
    }

    public boolean isConnectionValid() {
        if (persistentConnection != null) {
            try {
                // Waits at most 1 second. A driver error counts as invalid rather than
                // propagating.
                return persistentConnection.isValid(1);
            } catch (SQLException e) {
                return false;
            }
        }
        return false;
    }

    public void commitPersistentConnection() throws SQLException {
        // With no persistent connection, commit and rollback do nothing.
        if(persistentConnection != null) {
        persistentConnection.commit();
        }
    }

    public void rollbackPersistentConnection() throws SQLException {
        if(persistentConnection != null) {
        persistentConnection.rollback();
        }
    }

    /**
     * Close the connection and set it to null.
     *
     * @throws java.sql.SQLException
     */
    public void closePersistentConnection() throws SQLException {
        if (persistentConnection != null) {
            try{
                persistentConnection.close();
            } finally {
                persistentConnection = null;
            }
        }
    }
    
        public void closePersistentConnectionAndConnectionFactory() throws SQLException {
        if (persistentConnection != null) {
                persistentConnection.close();
                persistentConnection = null;
        }
        if(factory != null) {
            factory.close();
        }
    }

    /*     
     * Determine the DBType from the database product name in the metadata.
     */
    public static DBType getDBTypeFromMetaData(DatabaseMetaData meta) throws SQLException {
        String dbTypeName = meta.getDatabaseProductName();
        // Exact case-insensitive names are checked before the prefix tests. Any
        // UCanAccess-prefixed name, in any case, also maps to ACCESS.
        if (dbTypeName.equalsIgnoreCase("ACCESS")) {
            return DBType.ACCESS;
        } else if (dbTypeName.equalsIgnoreCase("ORACLE")) {
            return DBType.ORACLE;
        } else if (dbTypeName.equalsIgnoreCase("Microsoft SQL Server")) {
            return DBType.MSSQLSERVER;
        } else if (dbTypeName.equalsIgnoreCase("MySQL")) {
            return DBType.MYSQL;
        } else if (dbTypeName.equalsIgnoreCase("SQLite")) {
            return DBType.SQLITE;
        } else if (dbTypeName.toLowerCase().startsWith("ucanaccess")) {
            return DBType.ACCESS;
        } else if (dbTypeName.startsWith("H2")) {
            return DBType.H2;
        } else if (dbTypeName.equals("PostgreSQL")) {
            return DBType.POSTGRESQL;
        } else
        {
            // An unrecognised product stops setup with an unchecked exception rather than
            // defaulting to a type.
            throw new IllegalStateException("Cannot recognise database type of ODBC connection: " + dbTypeName);
        }
    }
}
