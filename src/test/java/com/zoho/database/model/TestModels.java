/*
 * Static helpers for unit tests that build column, key and index model objects from short argument
 * lists. Fields the tests leave alone are filled with fixed values.
 */
package com.zoho.database.model;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds metadata objects for unit tests, as the stand-in would read them.
 */
public final class TestModels {

    private TestModels() {
    }

    public static Column column(String name, String type, int maxSize, String defaultValue, boolean nullable, int position) {
        // Passes 0 for the two constructor arguments this helper does not take.
        return new Column(name, type, maxSize, 0, defaultValue, nullable, position, 0);
    }

    public static PrimaryKey primaryKey(String name, String... columns) {
        return new PrimaryKey(name, List.of(columns));
    }

    /** columnPairs alternates each column with the parent column it references. */
    public static ForeignKey foreignKey(String name, String parentTable, int deleteRule, String... columnPairs) {
        List<ForeignKey.ForeignKeyColumn> columns = new ArrayList<>();
        // columnPairs must have even length: with an odd count, the read at i + 1 throws
        // ArrayIndexOutOfBoundsException. For example, "a", "x", "b", "y" gives the pairs a to x
        // and b to y.
        for (int i = 0; i < columnPairs.length; i += 2) {
            columns.add(new ForeignKey.ForeignKeyColumn(columnPairs[i], columnPairs[i + 1]));
        }
        // Every key built here names the same child table.
        return new ForeignKey(name, "child", parentTable, columns, deleteRule);
    }

    /**
     * Delete-rule codes from JDBC metadata, ready to pass as deleteRule.
     */
    public static final int CASCADE = DatabaseMetaData.importedKeyCascade;
    public static final int NO_ACTION = DatabaseMetaData.importedKeyNoAction;

    public static Index index(String name, String... columns) {
        return new Index(name, List.of(columns));
    }

    public static UniqueKey uniqueKey(String name, String... columns) {
        return new UniqueKey(name, List.of(columns));
    }
}
