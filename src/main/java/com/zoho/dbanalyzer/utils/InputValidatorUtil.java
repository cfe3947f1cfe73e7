/*
 * Checks a parsed configuration section by section. Rule names are matched against fixed lists,
 * every exclude pattern is compiled, every data type name is resolved as a JDBCType, and two
 * numeric settings must not be negative. Absent sections, lists and values are skipped. The first
 * problem found stops the check with an IllegalArgumentException whose message names the key it
 * came from.
 */
package com.zoho.dbanalyzer.utils;

import com.zoho.dbanalyzer.model.input.Data;
import com.zoho.dbanalyzer.model.input.Input;
import com.zoho.dbanalyzer.model.input.RuleGroup;
import com.zoho.dbanalyzer.model.input.Table;

import java.sql.JDBCType;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class InputValidatorUtil {

	/**
	 * Schema rule names in lower case. validateRules lower-cases each configured rule before the
	 * lookup, so PrimaryKey passes as primarykey.
	 */
	private static final List<String> SCHEMA_RULES = Arrays.asList("primarykey", "foreignkey", "uniquekey", "index");

	/**
	 * Rule names accepted under data.rule-group, matched the same lower-case way as the schema
	 * rules.
	 */
	private static final List<String> DATA_RULES = Arrays.asList("case-sensitive", "ignore-leading-trailing-spaces",
			"null-to-empty-mapping");

	/**
	 * Throws IllegalArgumentException naming the key for an unknown rule or data type name, an
	 * exclude-pattern that is not a valid regex, or a negative float-precision or
	 * timestamp-diff-in-seconds.
	 */
	public static void inputValidate(Input input) {
		if (input.getCommon() != null) {
			// The key strings only label the error messages; the Table object passed alongside
			// decides what is checked.
			validatePatterns("common.table.exclude-pattern", input.getCommon().getTable());
		}
		if (input.getSchema() != null) {
			validateRules("schema.rule-group", input.getSchema().getRuleGroup(), SCHEMA_RULES);
			validatePatterns("schema.table.exclude-pattern", input.getSchema().getTable());
		}
		Data data = input.getData();
		if (data != null) {
			validateRules("data.rule-group", data.getRuleGroup(), DATA_RULES);
			validatePatterns("data.table.exclude-pattern", data.getTable());
			if (data.getDatatypes() != null) {
				validateDataTypes("data.datatypes.include", data.getDatatypes().getInclude());
				validateDataTypes("data.datatypes.exclude", data.getDatatypes().getExclude());
			}
			validateNotNegative("data.float-precision", data.getFloatPrecision());
			validateNotNegative("data.timestamp-diff-in-seconds", data.getTimestampDiffInSeconds());
		}
	}

	private static void validateRules(String key, List<RuleGroup> ruleGroups, List<String> knownRules) {
		if (ruleGroups == null) {
			return;
		}
		for (RuleGroup ruleGroup : ruleGroups) {
			if (ruleGroup.getRules() != null) {
				for (String rule : ruleGroup.getRules()) {
					// Locale.ENGLISH keeps the lower-casing the same under any default locale;
					// under a Turkish locale, INDEX would otherwise lower-case to a dotless-i form
					// and miss the list.
					if (!knownRules.contains(rule.toLowerCase(Locale.ENGLISH))) {
						throw new IllegalArgumentException("Unknown rule \"" + rule + "\" in " + key + ", expected one of " + knownRules);
					}
				}
			}
		}
	}

	private static void validatePatterns(String key, Table table) {
		if (table == null || table.getExcludePattern() == null) {
			return;
		}
		for (String pattern : table.getExcludePattern()) {
			try {
				// Compiled only to test the syntax, without flags; the compiled pattern is not
				// kept.
				Pattern.compile(pattern);
			} catch (PatternSyntaxException e) {
				throw new IllegalArgumentException("Invalid regex \"" + pattern + "\" in " + key, e);
			}
		}
	}

	private static void validateDataTypes(String key, List<String> typeNames) {
		if (typeNames == null) {
			return;
		}
		for (String typeName : typeNames) {
			try {
				// Uses the same upper-casing as InputDataTypeUtil, so a name that passes here also
				// resolves there.
				JDBCType.valueOf(typeName.toUpperCase(Locale.ENGLISH));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Unknown data type \"" + typeName + "\" in " + key, e);
			}
		}
	}

	private static void validateNotNegative(String key, Integer value) {
		// Null means the setting is absent and passes; zero is allowed.
		if (value != null && value < 0) {
			throw new IllegalArgumentException(key + " must not be negative: " + value);
		}
	}
}
