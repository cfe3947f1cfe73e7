package com.zoho.dbanalyzer.model.diff;

import java.io.Serializable;

/**
 * A difference found in a table; the writers group and name files by the table.
 */
public abstract class Diff implements Serializable {

    private static final long serialVersionUID = 1L;

    private String table;

    private String module;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }
}
