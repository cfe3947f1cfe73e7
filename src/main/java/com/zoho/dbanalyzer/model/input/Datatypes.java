package com.zoho.dbanalyzer.model.input;

import java.util.List;

/**
 * Gson-mapped data types to include or exclude from the data comparison, as java.sql.JDBCType
 * names.
 */
public class Datatypes {

    private List<String> include;

    private List<String> exclude;

    public List<String> getInclude() {
        return include;
    }

    public List<String> getExclude() {
        return exclude;
    }
}
