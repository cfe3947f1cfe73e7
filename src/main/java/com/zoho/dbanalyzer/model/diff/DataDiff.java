/*
 * Holds one data-level diff that cannot change once built. Table-level outcomes, such as a missing
 * table or mismatched keys, use the two-argument constructor, which leaves the key, column and
 * both values null.
 */
package com.zoho.dbanalyzer.model.diff;

import com.zoho.dbanalyzer.model.DataDiffType;

/**
 * One data difference: the row's primary key value, the column and its value on each side.
 */
public class DataDiff extends Diff {

    private static final long serialVersionUID = 1L;

    private final String primaryKey;

    private final DataDiffType diffType;

    private final String column;

    private final String sourceValue;

    private final String destValue;

    /**
     * The key arrives as a StringBuilder and is copied to a String, so later changes to the
     * builder do not alter the diff.
     */
    public DataDiff(String table, StringBuilder primaryKey, DataDiffType diffType, String column, String sourceValue,
            String destValue) {
        setTable(table);
        this.primaryKey = primaryKey != null ? primaryKey.toString() : null;
        this.diffType = diffType;
        this.column = column;
        this.sourceValue = sourceValue;
        this.destValue = destValue;
    }

    public DataDiff(String table, DataDiffType diffType) {
        this(table, null, diffType, null, null, null);
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public DataDiffType getDiffType() {
        return diffType;
    }

    public String getColumn() {
        return column;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    public String getDestValue() {
        return destValue;
    }
}
