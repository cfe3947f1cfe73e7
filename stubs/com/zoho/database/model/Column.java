// Stand-in for the com.zoho.database.model metadata library: a small implementation
// that reads real JDBC metadata (java.sql.DatabaseMetaData).
package com.zoho.database.model;

/** One column, as DatabaseMetaData.getColumns describes it. */
public class Column {

    private final String name;
    private final String type;
    private final int maxSize;
    private final int precision;
    private final String defaultValue;
    private final boolean nullable;
    private final Integer ordinalPosition;
    private final int sqlType;

    Column(String name, String type, int maxSize, int precision, String defaultValue, boolean nullable,
            Integer ordinalPosition, int sqlType) {
        this.name = name;
        this.type = type;
        this.maxSize = maxSize;
        this.precision = precision;
        this.defaultValue = defaultValue;
        this.nullable = nullable;
        this.ordinalPosition = ordinalPosition;
        this.sqlType = sqlType;
    }

    public String name() {
        return name;
    }

    /** TYPE_NAME. */
    public String type() {
        return type;
    }

    /** COLUMN_SIZE. */
    public int maxSize() {
        return maxSize;
    }

    /** DECIMAL_DIGITS, 0 when null. */
    public int precision() {
        return precision;
    }

    /** COLUMN_DEF as the driver gives it. */
    public String defaultValue() {
        return defaultValue;
    }

    public boolean isNullable() {
        return nullable;
    }

    public Integer ordinalPosition() {
        return ordinalPosition;
    }

    /** DATA_TYPE, a java.sql.Types constant. */
    public int sqlType() {
        return sqlType;
    }
}
