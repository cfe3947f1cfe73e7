/*
 * Gson fills the fields from the conf's JSON keys: the two hyphenated keys through SerializedName,
 * the rest by field name. Keys missing from the file leave their fields null, including the boxed
 * Boolean, so an absent flag can be told apart from false.
 */
package com.zoho.dbanalyzer.model.input;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped root of db_analyzer.conf.
 */
public class Input {

    @SerializedName("common-table-input")
    private Boolean commonTableInput;

    @SerializedName("diff-file-path")
    private String diffFilePath;

    private Common common;

    private Schema schema;

    private Data data;

    public Boolean getCommonTableInput() {
        return commonTableInput;
    }

    public String getDiffFilePath() {
        return diffFilePath;
    }

    public Common getCommon() {
        return common;
    }

    public Schema getSchema() {
        return schema;
    }

    public Data getData() {
        return data;
    }
}
