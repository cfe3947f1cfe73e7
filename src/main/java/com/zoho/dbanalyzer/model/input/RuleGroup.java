package com.zoho.dbanalyzer.model.input;

import java.util.List;

/**
 * Gson-mapped rule group: rules that apply to the included tables (all when none are listed) less
 * the excluded ones.
 */
public class RuleGroup {

    private List<String> rules;

    private List<String> include;

    private List<String> exclude;

    public List<String> getRules() {
        return rules;
    }

    public List<String> getInclude() {
        return include;
    }

    public List<String> getExclude() {
        return exclude;
    }
}
