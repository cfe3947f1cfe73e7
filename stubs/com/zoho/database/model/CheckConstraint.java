// Stand-in for the com.zoho.database.model metadata library: a small implementation
// that reads real JDBC metadata (here PostgreSQL's pg_constraint catalog, queried over JDBC).
package com.zoho.database.model;

/** A PostgreSQL check constraint on one column. */
public class CheckConstraint {

    private final String columnName;
    private final String definition;

    CheckConstraint(String columnName, String definition) {
        this.columnName = columnName;
        this.definition = definition;
    }

    public String columnName() {
        return columnName;
    }

    /** The constraint as pg_get_constraintdef gives it, e.g. "CHECK ((qty > 0))". */
    public String definition() {
        return definition;
    }
}
