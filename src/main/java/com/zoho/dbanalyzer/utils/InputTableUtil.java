package com.zoho.dbanalyzer.utils;

import com.zoho.dbanalyzer.model.input.Input;
import com.zoho.dbanalyzer.model.input.Table;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class InputTableUtil {

	/**
	 * @return the exclude list of the table section in force, or null when it is absent
	 */
	public static List<String> getExcludeTables(Input input, boolean forSchema) {
		Table table = getTableSection(input, forSchema);
		return table != null ? table.getExclude() : null;
	}

	/**
	 * @return the exclude-pattern list of the table section in force, or null when it is absent
	 */
	public static List<String> getExcludeTablePatterns(Input input, boolean forSchema) {
		Table table = getTableSection(input, forSchema);
		return table != null ? table.getExcludePattern() : null;
	}

	/**
	 * common.table under common table input, else schema.table or data.table.
	 */
	private static Table getTableSection(Input input, boolean forSchema) {
		if (Boolean.TRUE.equals(input.getCommonTableInput())) {
			return input.getCommon() != null ? input.getCommon().getTable() : null;
		} else if (forSchema) {
			return input.getSchema() != null ? input.getSchema().getTable() : null;
		}
		return input.getData() != null ? input.getData().getTable() : null;
	}

	/**
	 * Starts from metadataTables, or when it is null from every table of the connection's schema
	 * (its catalog for MySQL), and removes the excluded names and the names a pattern matches
	 * whole, both ignoring case. Null lists exclude nothing.
	 */
	public static Set<String> getTableNamesToInclude(Set<String> metadataTables, List<String> excludeTables,
			List<String> excludePatterns, Connection connection) throws SQLException {
		Set<String> tables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		if (metadataTables != null) {
			tables.addAll(metadataTables);
		} else {
			try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(), "%",
					new String[] { "TABLE" })) {
				while (rs.next()) {
					tables.add(rs.getString("TABLE_NAME"));
				}
			}
		}
		if (excludeTables != null) {
			tables.removeAll(excludeTables);
		}
		if (excludePatterns != null) {
			for (String excludePattern : excludePatterns) {
				Pattern pattern = Pattern.compile(excludePattern, Pattern.CASE_INSENSITIVE);
				tables.removeIf(table -> pattern.matcher(table).matches());
			}
		}
		return tables;
	}
}
