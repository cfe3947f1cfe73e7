// Stand-in for the com.zoho.database.model metadata library: a small implementation
// that reads real JDBC metadata (java.sql.DatabaseMetaData).
package com.zoho.database.model;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.sql.DataSource;

/**
 * The tables of one database schema, loaded from JDBC metadata. Table names are looked up
 * case-insensitively.
 */
public class DataBase {

    private final Map<String, Table> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private DataBase() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The names of the loaded tables, as a case-insensitive set. */
    public Set<String> tableNames() {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(tables.keySet());
        return names;
    }

    /** The table with the given name, or null when it was not loaded. */
    public Table table(String name) {
        return tables.get(name);
    }

    /** Collects the settings and loads the named tables in {@link #build()}. */
    public static class Builder {

        private String schema;
        private DataSource dataSource;
        private int workerPoolSize = 1;
        private List<String> tables = new ArrayList<>();
        private boolean checkConstraints;

        private Builder() {
        }

        /** The schema to read; null reads the connection's catalog (MySQL/MariaDB). */
        public Builder schema(String schema) {
            this.schema = schema;
            return this;
        }

        public Builder dataSource(DataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        /** Kept for the callers; tables are loaded one by one on a single connection. */
        public Builder workerPoolSize(int workerPoolSize) {
            this.workerPoolSize = workerPoolSize;
            return this;
        }

        /** The names of the tables to load. */
        public Builder tables(List<String> tables) {
            this.tables = new ArrayList<>(tables);
            return this;
        }

        /** Also load PostgreSQL check constraints. */
        public Builder enableCheckConstraints() {
            this.checkConstraints = true;
            return this;
        }

        /** Opens one connection and loads each named table that exists in the metadata. */
        public DataBase build() throws SQLException {
            DataBase db = new DataBase();
            try (Connection conn = dataSource.getConnection()) {
                DatabaseMetaData md = conn.getMetaData();
                String catalog = conn.getCatalog();
                boolean postgres = "PostgreSQL".equalsIgnoreCase(md.getDatabaseProductName());
                Map<String, String> existing = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                try (ResultSet rs = md.getTables(catalog, schema, "%", new String[] {"TABLE", "PARTITIONED TABLE"})) {
                    while (rs.next()) {
                        String name = rs.getString("TABLE_NAME");
                        existing.put(name, name);
                    }
                }
                for (String requested : tables) {
                    String name = existing.get(requested);
                    if (name != null) {
                        db.tables.put(name, new Table(conn, catalog, schema, name, checkConstraints && postgres));
                    }
                }
            }
            return db;
        }
    }
}
