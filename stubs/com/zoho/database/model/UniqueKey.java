// Stand-in for the com.zoho.database.model metadata library: a small implementation
// that reads real JDBC metadata (java.sql.DatabaseMetaData).
package com.zoho.database.model;

import java.util.Collections;
import java.util.List;

/** A unique index other than the primary key's, as DatabaseMetaData.getIndexInfo describes it. */
public class UniqueKey {

    private final String name;
    private final List<String> ukColumnNames;

    UniqueKey(String name, List<String> ukColumnNames) {
        this.name = name;
        this.ukColumnNames = ukColumnNames;
    }

    public String name() {
        return name;
    }

    /** The key's columns in ORDINAL_POSITION order. */
    public List<String> ukColumnNames() {
        return Collections.unmodifiableList(ukColumnNames);
    }
}
