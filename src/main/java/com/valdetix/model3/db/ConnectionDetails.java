package com.valdetix.model3.db;

import java.util.Properties;

/**
 * What a connection factory needs to open a database: the JDBC URL, login, driver properties
 * (when given they replace login and password), the table prefix and SQL run on each new
 * connection.
 */
public record ConnectionDetails(String driverString, String instanceLogin, String password, Properties props,
        String tablePrefix, String initSQL) {

    /** The SQL run on each new connection, "" when none. */
    public String getInitSQL() {
        // Maps null to "" so callers can run the result without a null check.
        return initSQL == null ? "" : initSQL;
    }
}
