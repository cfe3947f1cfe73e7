package com.zoho.dbanalyzer.model.input;

import java.util.List;

/**
 * Gson-mapped entry of a table's include list: the table name and the columns to include or
 * exclude.
 */
public class Column {

    private String name;

    private Columns columns;

    public String getName() {
        return name;
    }

    public Columns getColumns() {
        return columns;
    }

    public static class Columns {

        private List<String> include;

        private List<String> exclude;

        public List<String> getInclude() {
            return include;
        }

        public List<String> getExclude() {
            return exclude;
        }
    }
}
