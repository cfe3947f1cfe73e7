// Stand-in for the com.zoho.database.model metadata library: a small implementation
// that reads real JDBC metadata (java.sql.DatabaseMetaData).
package com.zoho.database.model;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * One table with its columns, primary key, foreign keys, indexes, unique keys and (PostgreSQL
 * only, when enabled) check constraints. Names are looked up case-insensitively.
 */
public class Table {

    private static final String CHECK_SQL =
            "SELECT a.attname, pg_get_constraintdef(c.oid) FROM pg_constraint c"
            + " JOIN pg_class t ON t.oid = c.conrelid"
            + " JOIN pg_namespace n ON n.oid = t.relnamespace"
            + " JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = ANY(c.conkey)"
            + " WHERE c.contype = 'c' AND t.relname = ? AND n.nspname = ?"
            + " ORDER BY c.conname, a.attnum";

    private final String name;
    private final List<Column> columns = new ArrayList<>();
    private final Map<String, Column> columnsByName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private PrimaryKey primaryKey;
    private final Map<String, ForeignKey> foreignKeys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Index> indexes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, UniqueKey> uniqueKeys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<CheckConstraint> checkConstraints = new ArrayList<>();

    /** Loads the table {@code name} (as the metadata spells it) over {@code conn}. */
    Table(Connection conn, String catalog, String schema, String name, boolean loadChecks) throws SQLException {
        this.name = name;
        DatabaseMetaData md = conn.getMetaData();
        loadColumns(md, catalog, schema);
        loadPrimaryKey(md, catalog, schema);
        loadForeignKeys(md, catalog, schema);
        loadIndexes(md, catalog, schema);
        if (loadChecks) {
            loadCheckConstraints(conn, schema);
        }
    }

    public String name() {
        return name;
    }

    /** The columns in ordinal order. */
    public List<Column> columns() {
        return Collections.unmodifiableList(columns);
    }

    /** The named column; throws IllegalArgumentException when the table has no such column. */
    public Column column(String name) {
        Column column = columnsByName.get(name);
        if (column == null) {
            throw new IllegalArgumentException("No column " + name + " in table " + this.name);
        }
        return column;
    }

    /** The column names, as a case-insensitive set. */
    public Set<String> columnNames() {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(columnsByName.keySet());
        return names;
    }

    /** The primary key, or null when the table has none. */
    public PrimaryKey primaryKey() {
        return primaryKey;
    }

    public List<ForeignKey> foreignKeys() {
        return new ArrayList<>(foreignKeys.values());
    }

    /** The named foreign key, or null. */
    public ForeignKey foreignKey(String name) {
        return foreignKeys.get(name);
    }

    /** The non-unique indexes. */
    public List<Index> indexes() {
        return new ArrayList<>(indexes.values());
    }

    /** The named non-unique index, or null. */
    public Index index(String name) {
        return indexes.get(name);
    }

    /** The unique indexes other than the primary key's. */
    public List<UniqueKey> uniqueKeys() {
        return new ArrayList<>(uniqueKeys.values());
    }

    /** The named unique key, or null. */
    public UniqueKey uniqueKey(String name) {
        return uniqueKeys.get(name);
    }

    /** The check constraints, one per constrained column; empty unless enabled. */
    public List<CheckConstraint> checkConstraints() {
        return Collections.unmodifiableList(checkConstraints);
    }

    private void loadColumns(DatabaseMetaData md, String catalog, String schema) throws SQLException {
        try (ResultSet rs = md.getColumns(catalog, schema, name, "%")) {
            while (rs.next()) {
                // the table name is a pattern here ('_' matches any character), so keep exact matches only
                if (!name.equals(rs.getString("TABLE_NAME"))) {
                    continue;
                }
                Column column = new Column(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"),
                        rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"), rs.getString("COLUMN_DEF"),
                        rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable, rs.getInt("ORDINAL_POSITION"),
                        rs.getInt("DATA_TYPE"));
                columns.add(column);
                columnsByName.put(column.name(), column);
            }
        }
        columns.sort((a, b) -> a.ordinalPosition().compareTo(b.ordinalPosition()));
    }

    private void loadPrimaryKey(DatabaseMetaData md, String catalog, String schema) throws SQLException {
        String pkName = null;
        Map<Integer, String> pkColumns = new TreeMap<>();
        try (ResultSet rs = md.getPrimaryKeys(catalog, schema, name)) {
            while (rs.next()) {
                pkName = rs.getString("PK_NAME");
                pkColumns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        }
        if (!pkColumns.isEmpty()) {
            primaryKey = new PrimaryKey(pkName, new ArrayList<>(pkColumns.values()));
        }
    }

    private void loadForeignKeys(DatabaseMetaData md, String catalog, String schema) throws SQLException {
        Map<String, String[]> fkTables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Integer> fkDeleteRules = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Map<Integer, ForeignKey.ForeignKeyColumn>> fkColumns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try (ResultSet rs = md.getImportedKeys(catalog, schema, name)) {
            while (rs.next()) {
                String fkName = rs.getString("FK_NAME");
                fkTables.put(fkName, new String[] {rs.getString("FKTABLE_NAME"), rs.getString("PKTABLE_NAME")});
                fkDeleteRules.put(fkName, rs.getInt("DELETE_RULE"));
                fkColumns.computeIfAbsent(fkName, k -> new TreeMap<>()).put(rs.getInt("KEY_SEQ"),
                        new ForeignKey.ForeignKeyColumn(rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME")));
            }
        }
        for (Map.Entry<String, String[]> e : fkTables.entrySet()) {
            String fkName = e.getKey();
            foreignKeys.put(fkName, new ForeignKey(fkName, e.getValue()[0], e.getValue()[1],
                    new ArrayList<>(fkColumns.get(fkName).values()), fkDeleteRules.get(fkName)));
        }
    }

    private void loadIndexes(DatabaseMetaData md, String catalog, String schema) throws SQLException {
        Map<String, Map<Integer, String>> nonUnique = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Map<Integer, String>> unique = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try (ResultSet rs = md.getIndexInfo(catalog, schema, name, false, false)) {
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");
                if (indexName == null || rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic) {
                    continue;
                }
                Map<String, Map<Integer, String>> target = rs.getBoolean("NON_UNIQUE") ? nonUnique : unique;
                target.computeIfAbsent(indexName, k -> new TreeMap<>())
                        .put(rs.getInt("ORDINAL_POSITION"), rs.getString("COLUMN_NAME"));
            }
        }
        for (Map.Entry<String, Map<Integer, String>> e : nonUnique.entrySet()) {
            indexes.put(e.getKey(), new Index(e.getKey(), new ArrayList<>(e.getValue().values())));
        }
        for (Map.Entry<String, Map<Integer, String>> e : unique.entrySet()) {
            List<String> ukColumns = new ArrayList<>(e.getValue().values());
            if (primaryKey != null && (e.getKey().equalsIgnoreCase(primaryKey.name())
                    || ukColumns.equals(primaryKey.pkColumnNames()))) {
                continue;
            }
            uniqueKeys.put(e.getKey(), new UniqueKey(e.getKey(), ukColumns));
        }
    }

    private void loadCheckConstraints(Connection conn, String schema) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(CHECK_SQL)) {
            ps.setString(1, name);
            ps.setString(2, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    checkConstraints.add(new CheckConstraint(rs.getString(1), rs.getString(2)));
                }
            }
        }
    }
}
