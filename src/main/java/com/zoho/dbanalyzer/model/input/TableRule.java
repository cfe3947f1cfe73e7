package com.zoho.dbanalyzer.model.input;

/**
 * One rule that applies to a table.
 */
public class TableRule {

    private final String rule;

    public TableRule(String rule) {
        this.rule = rule;
    }

    public String getRule() {
        return rule;
    }
}
