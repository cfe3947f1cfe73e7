package com.zoho.dbanalyzer.model.diff;

import java.util.ArrayList;
import java.util.List;

/**
 * The summary of a whole comparison: the per-table counts and the tables found on one side only.
 */
public class DBSummaryDiff {

    private List<TableSummaryDiff> tableDiff = new ArrayList<>();

    private final List<String> tablesNotInSource = new ArrayList<>();

    private final List<String> tablesNotInDestination = new ArrayList<>();

    public void setTableDiff(List<TableSummaryDiff> tableDiff) {
        this.tableDiff = tableDiff;
    }

    public void addTablesNotInSource(String table) {
        tablesNotInSource.add(table);
    }

    public void addTablesNotInDestination(String table) {
        tablesNotInDestination.add(table);
    }
}
