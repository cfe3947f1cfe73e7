// Stand-in for the com.zoho.database.model metadata library: a small implementation
// that reads real JDBC metadata (java.sql.DatabaseMetaData).
package com.zoho.database.model;

import java.util.Collections;
import java.util.List;

/** A non-unique index, as DatabaseMetaData.getIndexInfo describes it. */
public class Index {

    private final String name;
    private final List<String> indexColumnNames;

    Index(String name, List<String> indexColumnNames) {
        this.name = name;
        this.indexColumnNames = indexColumnNames;
    }

    public String name() {
        return name;
    }

    /** The index's columns in ORDINAL_POSITION order. */
    public List<String> indexColumnNames() {
        return Collections.unmodifiableList(indexColumnNames);
    }
}
