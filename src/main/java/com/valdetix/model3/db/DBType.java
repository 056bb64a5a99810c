package com.valdetix.model3.db;

/**
 * The database products a connection can be made to.
 */
public enum DBType {
    /**
     * Declaration order fixes ordinal(), so inserting a constant shifts the ordinals of those
     * after it.
     */
    ACCESS, ORACLE, MSSQLSERVER, MYSQL, SQLITE, H2, POSTGRESQL
}
