/*
 * Base helpers for schema comparison: deciding whether a constraint's rule applies, tagging a diff
 * with its table and module before writing it, and extracting a per-column maximum size from check
 * constraints. A size is parsed from the text after the first "<=" in the constraint definition,
 * with trailing ')' and whitespace removed. Definitions that cannot be parsed are logged and
 * skipped rather than failing the comparison.
 */
package com.zoho.dbanalyzer.schema;

import com.zoho.database.model.CheckConstraint;
import com.zoho.database.model.Table;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.utils.RuleGroupUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiffGenerator {
	private static final Logger LOGGER = Logger.getLogger(DiffGenerator.class.getName());
	
	protected boolean compare(List<TableRule> rulesToApply, String constraint) {
		return RuleGroupUtil.checkIfRuleToApply(rulesToApply, constraint);
	}
	
	/**
	 * A null diff means nothing to report and is ignored; otherwise table and module are set
	 * before writing, so the written diff carries both.
	 */
	protected void addDiff(SchemaDiff schemaDiff , DiffWriter diffWriter, String tableName , String moduleName) {

		if(schemaDiff != null) {

			schemaDiff.setTable(tableName);
			schemaDiff.setModule(moduleName);

			diffWriter.writeDiffToFile(schemaDiff);
		}

	}
	
	/**
	 * Keys compare case-insensitively, and when several constraints give a size for one column the
	 * smallest is kept: "(c <= 50)" then "(c <= 30.9)" leaves 30. A result of -1 marks a parse
	 * failure and is skipped, while 0 is stored.
	 */
	protected Map<String, Integer> parseCCGetMaxSize(Table table) {
		Map<String, Integer> columnVsMaxSize = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (CheckConstraint cc : table.checkConstraints()) {
			int maxsize = getMaxSizeValueFromCC(cc);
			String columnname = cc.columnName();
			if(maxsize >= 0) {
				if(columnVsMaxSize.containsKey(columnname)) {
					int existingMaxSize = columnVsMaxSize.get(columnname);
					if(maxsize < existingMaxSize) {
						columnVsMaxSize.put(columnname, maxsize);
					}
				} else {
					columnVsMaxSize.put(columnname, maxsize);
				}
			}
		}
		
		return columnVsMaxSize;
	}
	
	private static int getMaxSizeValueFromCC(CheckConstraint checkConstraint) {
		String constraintDefinition = checkConstraint.definition();
		try {
			// Example: "(len <= 255))" splits to " 255))", loses its trailing ')' characters,
			// trims to "255" and floors to 255; without "<=" the index 1 is out of bounds and is
			// caught.
			return (int) Math.floor(Double.parseDouble(customRTrim(constraintDefinition.split("<=")[1], ')').trim()));
		}catch (Exception e) {
			LOGGER.log(Level.INFO , "Parsing check constraint \"{0}\" error for column \"{1}\"",
					new Object[] { constraintDefinition, checkConstraint.columnName() });
		}
		
		return -1;
	}
	
	/**
	 * Removes only trailing runs of ch, leaving inner occurrences; input made entirely of ch
	 * yields "".
	 */
	private static String customRTrim(String input, char ch) {
        if (input == null) {
            return null;
        }

        int length = input.length();
        int endIndex = length - 1;

        while (endIndex >= 0 && ch == input.charAt(endIndex)) {
            endIndex--;
        }

        if (endIndex < 0) {
            return "";
        }

        return input.substring(0, endIndex + 1);
    }
	
}
