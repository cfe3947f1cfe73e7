package com.zoho.dbanalyzer.model.input;

import com.google.gson.annotations.SerializedName;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.schema.Aliase;
import com.zoho.dbanalyzer.model.schema.DatatypeComparison;

import java.util.List;

/**
 * Gson-mapped schema-comparison settings. The datatype comparison and the aliases are read from
 * their own conf files and set afterwards.
 */
public class Schema {

    private Table table;

    @SerializedName("rule-group")
    private List<RuleGroup> ruleGroup;

    @SerializedName("maxlength-comparable")
    private MaxlengthComparable maxlengthComparable;

    private DatatypeComparison datatypeComparison;

    private Aliase datatypeAliase;

    public Table getTable() {
        return table;
    }

    public List<RuleGroup> getRuleGroup() {
        return ruleGroup;
    }

    public MaxlengthComparable getMaxlengthComparable() {
        return maxlengthComparable;
    }

    public DatatypeComparison getDatatypeComparison() {
        return datatypeComparison;
    }

    public void setDatatypeComparison(DatatypeComparison datatypeComparison) {
        this.datatypeComparison = datatypeComparison;
    }

    public void setDatatypeAliase(Aliase datatypeAliase) {
        this.datatypeAliase = datatypeAliase;
    }

    /**
     * The type names, per DB type, whose max size and precision are compared.
     */
    public static class MaxlengthComparable {

        private List<String> mysql;

        private List<String> postgres;

        private List<String> mssql;

        /**
         * False for a null type or a DB type with no list.
         */
        public boolean isMaxLengthComparable(DBType dbType, String type) {
            List<String> types = dbType == DBType.MYSQL ? mysql : dbType == DBType.POSTGRES ? postgres : mssql;
            return type != null && types != null && types.stream().anyMatch(type::equalsIgnoreCase);
        }
    }
}
