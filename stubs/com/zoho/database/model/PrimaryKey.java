// Stand-in for the com.zoho.database.model metadata library: a small implementation
// that reads real JDBC metadata (java.sql.DatabaseMetaData).
package com.zoho.database.model;

import java.util.Collections;
import java.util.List;

/** A primary key, as DatabaseMetaData.getPrimaryKeys describes it. */
public class PrimaryKey {

    private final String name;
    private final List<String> pkColumnNames;

    PrimaryKey(String name, List<String> pkColumnNames) {
        this.name = name;
        this.pkColumnNames = pkColumnNames;
    }

    public String name() {
        return name;
    }

    /** The key's columns in KEY_SEQ order. */
    public List<String> pkColumnNames() {
        return Collections.unmodifiableList(pkColumnNames);
    }
}
