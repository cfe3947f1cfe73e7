package com.zoho.dbanalyzer.model.input;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped table section: the columns to compare per table and the tables to leave out.
 */
public class Table {

    private List<Column> include;

    private List<String> exclude;

    @SerializedName("exclude-pattern")
    private List<String> excludePattern;

    public List<Column> getInclude() {
        return include;
    }

    public List<String> getExclude() {
        return exclude;
    }

    public List<String> getExcludePattern() {
        return excludePattern;
    }
}
