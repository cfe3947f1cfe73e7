package com.zoho.dbanalyzer.model.input;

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

    /**
     * The columns to include or exclude.
     */
    public static class Columns extends Datatypes {
    }
}
