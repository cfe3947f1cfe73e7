/*
 * Holds a mutable tally for one table, with one int count per kind of difference. Every count
 * starts at zero, so a kind that is never set reads as no differences. The table name is fixed at
 * construction.
 */
package com.zoho.dbanalyzer.model.diff;

/**
 * Counts of the differences found in one table, by kind.
 */
public class TableSummaryDiff {

    private final String tableName;

    private int columnDiff;

    private int pkDiff;

    private int indexDiff;

    private int uniqueKeyDiff;

    private int foreignKeyDiff;

    private int pkValueDiff;

    private int valueDiff;

    public TableSummaryDiff(String tableName) {
        this.tableName = tableName;
    }

    public int getColumnDiff() {
        return columnDiff;
    }

    /**
     * Each setter replaces the count rather than adding to it, so a caller that accumulates across
     * diffs must read, add and set again.
     */
    public void setColumnDiff(int columnDiff) {
        this.columnDiff = columnDiff;
    }

    public int getPkDiff() {
        return pkDiff;
    }

    public void setPkDiff(int pkDiff) {
        this.pkDiff = pkDiff;
    }

    public int getIndexDiff() {
        return indexDiff;
    }

    public void setIndexDiff(int indexDiff) {
        this.indexDiff = indexDiff;
    }

    public int getUniqueKeyDiff() {
        return uniqueKeyDiff;
    }

    public void setUniqueKeyDiff(int uniqueKeyDiff) {
        this.uniqueKeyDiff = uniqueKeyDiff;
    }

    public int getForeignKeyDiff() {
        return foreignKeyDiff;
    }

    public void setForeignKeyDiff(int foreignKeyDiff) {
        this.foreignKeyDiff = foreignKeyDiff;
    }

    public int getPkValueDiff() {
        return pkValueDiff;
    }

    public void setPkValueDiff(int pkValueDiff) {
        this.pkValueDiff = pkValueDiff;
    }

    public int getValueDiff() {
        return valueDiff;
    }

    public void setValueDiff(int valueDiff) {
        this.valueDiff = valueDiff;
    }
}
