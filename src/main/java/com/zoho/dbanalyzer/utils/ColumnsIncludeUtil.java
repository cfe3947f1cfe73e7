/*
 * Builds, for each table named in the include list, the set of columns to compare: the union of
 * source and destination column names, narrowed by that entry's include list or else its exclude
 * list. Result keys are lower-cased table names, the map is unmodifiable, and a null list yields
 * null.
 */
package com.zoho.dbanalyzer.utils;

import com.zoho.database.model.DataBase;
import com.zoho.database.model.Table;
import com.zoho.dbanalyzer.model.input.Column;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class ColumnsIncludeUtil {
	public static Map<String, Set<String>> getColumnsToCompareForTables(List<Column> includeList, DataBase sourceDataBase, DataBase destDataBase) {
		if(includeList != null) {
			Map<String, Set<String>> tableVsColumns = new HashMap<>();
			for(Column include : includeList) {
				String tableName = include.getName();
				Table sourceTable = sourceDataBase.table(tableName);
				Table destTable = destDataBase != null ? destDataBase.table(tableName) : null;
				// Case-insensitive, so names differing only in case in the two databases merge
				// into one entry.
				Set<String> allColumns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
				if(sourceTable != null) {
					allColumns.addAll(sourceTable.columnNames());
				}
				if(destTable != null) {
					allColumns.addAll(destTable.columnNames());
				}
				tableVsColumns.put(tableName.toLowerCase(Locale.ENGLISH), getColumnsToIncludeForTable(allColumns, include));
			}
			return Collections.unmodifiableMap(tableVsColumns);
		}
		return null;
	}

	private static Set<String> getColumnsToIncludeForTable(Set<String> allColumns, Column column) {
		try {
			// An include list wins over an exclude list; if getColumns() is null, the caught
			// NullPointerException falls back to all columns.
			if (column.getColumns().getInclude() != null) {
				return getIncludedColumnsFromInput(allColumns, column.getColumns().getInclude());
			} else if (column.getColumns().getExclude() != null) {
				// Removal matches regardless of case because of the set's comparator.
				column.getColumns().getExclude().forEach(allColumns::remove);
				return allColumns;
			} else {
				return allColumns;
			}
		} catch (NullPointerException e) {
			return allColumns;
		}
	}

	private static Set<String> getIncludedColumnsFromInput(Set<String> allColumns, List<String> includes) {
		// Unlike the other branches, this returns lower-cased names in a plain set: {Id, Name}
		// with includes ["NAME", "Age"] gives {"name"}.
		Set<String> result = allColumns.stream().map(String::toLowerCase).collect(Collectors.toSet());
		result.retainAll(includes.stream().map(String::toLowerCase).collect(Collectors.toSet()));
		return result;
	}
}
