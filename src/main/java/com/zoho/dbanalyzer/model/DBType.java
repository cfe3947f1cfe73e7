package com.zoho.dbanalyzer.model;

import java.util.Arrays;

/**
 * The database types that can be compared.
 */
public enum DBType {
    MYSQL, POSTGRES, MSSQL;

    /**
     * Matches the name ignoring case; an unknown name throws IllegalArgumentException.
     */
    public static DBType getDBType(String dbType) {
        for (DBType type : values()) {
            if (type.name().equalsIgnoreCase(dbType)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown DB type " + dbType + ", expected one of " + Arrays.toString(values()));
    }
}
