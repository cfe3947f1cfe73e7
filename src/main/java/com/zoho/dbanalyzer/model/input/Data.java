/*
 * Holds the data-comparison section of the input configuration as a Gson-bound bean: datatype and
 * rule settings, rule groups, table settings, an in-memory row size, float precision and a
 * timestamp tolerance in seconds.
 */
package com.zoho.dbanalyzer.model.input;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Data {

    private Datatypes datatypes;

    /**
     * Boxed, so it stays null when "in-memory-row-size" is missing, and callers must supply their
     * own default.
     */
    @SerializedName("in-memory-row-size")
    private Integer inMemoryRowSize;

    @SerializedName("rule-group")
    private List<RuleGroup> ruleGroup = null;

    /**
     * Bound from the plain key "rules", since it has no SerializedName.
     */
    private Rules rules;

    private Table table;

    @SerializedName("float-precision")
    private Integer floatPrecision;

    @SerializedName("timestamp-diff-in-seconds")
    private Integer timestampDiffInSeconds;

    /**
     * Filled only through setAdditionalProperty in the code shown; getAdditionalProperties hands
     * out this same map rather than a copy.
     */
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public Datatypes getDatatypes() {
        return this.datatypes;
    }

    public void setDatatypes(Datatypes datatypes) {
        this.datatypes = datatypes;
    }

    public Integer getInMemoryRowSize() {
        return inMemoryRowSize;
    }

    public void setInMemoryRowSize(Integer inMemoryRowSize) {
        this.inMemoryRowSize = inMemoryRowSize;
    }

    public List<RuleGroup> getRuleGroup() {
        return this.ruleGroup;
    }

    public void setRuleGroup(List<RuleGroup> ruleGroup) {
        this.ruleGroup = ruleGroup;
    }

    public Rules getRules() {
        return this.rules;
    }

    public void setRules(Rules rules) {
        this.rules = rules;
    }

    public Table getTable() {
        return this.table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public Integer getFloatPrecision() {
        return floatPrecision;
    }

    public void setFloatPrecision(Integer floatPrecision) {
        this.floatPrecision = floatPrecision;
    }

    public Integer getTimestampDiffInSeconds() {
        return timestampDiffInSeconds;
    }

    public void setTimestampDiffInSeconds(Integer timestampDiffInSeconds) {
        this.timestampDiffInSeconds = timestampDiffInSeconds;
    }


    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        // A later call with the same name overwrites the earlier value.
        this.additionalProperties.put(name, value);
    }
}
