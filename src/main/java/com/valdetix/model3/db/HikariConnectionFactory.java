/*
 * Builds a pooled JDBC data source from a ConnectionDetails the first time it is needed and hands
 * out connections from it. getConnection creates the pool lazily through setupDataSource. close
 * shuts the pool down and clears the field, so a later getConnection builds a fresh pool.
 */
package com.valdetix.model3.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HikariConnectionFactory implements ConnectionFactory {

    private static final Logger LOGGER = Logger.getLogger(HikariConnectionFactory.class.getName());

    private final ConnectionDetails connDetails;
    private HikariDataSource ds;
    private final int maxPoolSize;

    public HikariConnectionFactory(ConnectionDetails connDetails, int maxPoolSize) {
        this.connDetails = connDetails;
        this.maxPoolSize = maxPoolSize;
    }

    public void setupDataSource() {
        if (connDetails == null) {
            throw new IllegalStateException("Can't setup a data source with no connection details set.");
        }
        HikariConfig config = new HikariConfig();

        config.setMaximumPoolSize(maxPoolSize);
        // Without a Properties object, the URL, login and password are set directly and
        // prepared-statement caching options are added. With one, only the URL is set and every
        // other setting comes from those properties.
        if (connDetails.props() == null) {
            config.setJdbcUrl(connDetails.driverString());
            config.setUsername(connDetails.instanceLogin());
            config.setPassword(connDetails.password());
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        }
        else {
            config.setJdbcUrl(connDetails.driverString());
            config.setDataSourceProperties(connDetails.props());
        }

        // getInitSQL must not return null here, since isEmpty is called on it; when non-empty,
        // Hikari runs the statement on each new pooled connection.
        String initSQL = connDetails.getInitSQL();
        if (!initSQL.isEmpty()) {
            config.setConnectionInitSql(initSQL);
        }

        if(connDetails.driverString().contains("sqlserver")) {
            // Limit connection lifetime to 15 minutes on SQL Server.
        LOGGER.log(Level.CONFIG, "Hikari max Lifetime set to 15 minutes.");
            // 900_000 ms; Hikari retires pooled connections older than this.
            config.setMaxLifetime(900_000L);
        }
        // Hikari holds the timeout in milliseconds, so integer division gives whole seconds, e.g.
        // 30000 becomes 30.
        LOGGER.log(Level.CONFIG, "Hikari connection timeout (secs) " + config.getConnectionTimeout() / 1000);

        ds = new HikariDataSource(config);
    
        // The login timeout is raised to at least 20 seconds, so 5 becomes 20 while 30 is kept.
        // Any exception here is only logged, and the pool created above stays in use.
        if(connDetails.driverString().contains("ActiveDirectory")) {
            try {
                LOGGER.log(Level.CONFIG, "Hikari login timeout (secs) " + ds.getLoginTimeout());
                if(ds.getLoginTimeout() < 20) {
                    ds.setLoginTimeout(20);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        if (ds == null) {
            setupDataSource();
        }
        return ds.getConnection();
    }

    @Override
    public String getTablePrefix() {
        return connDetails.tablePrefix();
    }

    @Override
    public void close() {
        if (ds != null) {
            ds.close();
            ds = null;
        }
    }

}
