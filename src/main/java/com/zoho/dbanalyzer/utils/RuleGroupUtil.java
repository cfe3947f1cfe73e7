package com.zoho.dbanalyzer.utils;

import com.zoho.dbanalyzer.model.input.RuleGroup;
import com.zoho.dbanalyzer.model.input.TableRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RuleGroupUtil {

	/**
	 * Collects, for each table, the rules of every group that admits it: a group admits the tables
	 * it includes (every table when its include list is absent or empty) less those it excludes,
	 * names matched ignoring case. Keys are lower-cased table names. Returns null when there are no
	 * groups or no tables.
	 */
	public static Map<String, List<TableRule>> getRuleInclusionExclusionForTable(List<RuleGroup> ruleGroups, Set<String> tables) {
		if (ruleGroups == null || ruleGroups.isEmpty() || tables == null || tables.isEmpty()) {
			return null;
		}
		Map<String, List<TableRule>> tableVsRules = new HashMap<>();
		for (String table : tables) {
			List<TableRule> rules = new ArrayList<>();
			for (RuleGroup ruleGroup : ruleGroups) {
				boolean included = ruleGroup.getInclude() == null || ruleGroup.getInclude().isEmpty()
						|| ruleGroup.getInclude().stream().anyMatch(table::equalsIgnoreCase);
				boolean excluded = ruleGroup.getExclude() != null && ruleGroup.getExclude().stream().anyMatch(table::equalsIgnoreCase);
				if (included && !excluded && ruleGroup.getRules() != null) {
					ruleGroup.getRules().forEach(rule -> rules.add(new TableRule(rule)));
				}
			}
			tableVsRules.put(table.toLowerCase(Locale.ENGLISH), rules);
		}
		return tableVsRules;
	}

	/**
	 * @return true when the list holds the rule, ignoring case; false for a null list
	 */
	public static boolean checkIfRuleToApply(List<TableRule> rulesToApply, String rule) {
		return rulesToApply != null && rulesToApply.stream().anyMatch(tableRule -> rule.equalsIgnoreCase(tableRule.getRule()));
	}
}
