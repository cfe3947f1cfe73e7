// Stand-in for the com.zoho.database.model metadata library: a small implementation
// that reads real JDBC metadata (java.sql.DatabaseMetaData).
package com.zoho.database.model;

import java.sql.DatabaseMetaData;
import java.util.Collections;
import java.util.List;

/** A foreign key, as DatabaseMetaData.getImportedKeys describes it. */
public class ForeignKey {

    private final String name;
    private final String tableName;
    private final String parentTableName;
    private final List<ForeignKeyColumn> fkColumns;
    private final int deleteRule;

    ForeignKey(String name, String tableName, String parentTableName, List<ForeignKeyColumn> fkColumns,
            int deleteRule) {
        this.name = name;
        this.tableName = tableName;
        this.parentTableName = parentTableName;
        this.fkColumns = fkColumns;
        this.deleteRule = deleteRule;
    }

    public String name() {
        return name;
    }

    /** The child table, which holds the key. */
    public String tableName() {
        return tableName;
    }

    /** The referenced table. */
    public String parentTableName() {
        return parentTableName;
    }

    /** The column pairs in KEY_SEQ order. */
    public List<ForeignKeyColumn> fkColumns() {
        return Collections.unmodifiableList(fkColumns);
    }

    /** The ON DELETE clause for cascade, set null and set default; "" for any other rule. */
    public String constraint() {
        switch (deleteRule) {
            case DatabaseMetaData.importedKeyCascade:
                return "ON DELETE CASCADE";
            case DatabaseMetaData.importedKeySetNull:
                return "ON DELETE SET NULL";
            case DatabaseMetaData.importedKeySetDefault:
                return "ON DELETE SET DEFAULT";
            default:
                return "";
        }
    }

    /** A child column and the parent column it references. */
    public static class ForeignKeyColumn {

        private final String columnName;
        private final String parentColumnName;

        ForeignKeyColumn(String columnName, String parentColumnName) {
            this.columnName = columnName;
            this.parentColumnName = parentColumnName;
        }

        public String columnName() {
            return columnName;
        }

        public String parentColumnName() {
            return parentColumnName;
        }
    }
}
