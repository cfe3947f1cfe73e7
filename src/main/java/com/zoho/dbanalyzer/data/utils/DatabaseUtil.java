/*
 * Static helpers that read a table's primary-key column names and choose which columns to compare
 * across the source and destination databases. A column that cannot be compared is reported
 * through the comparator's file writer.
 */
package com.zoho.dbanalyzer.data.utils;

import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.utils.CollectionUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DatabaseUtil {
	
	public static List<String> getPrimaryKeys(String table, DataBase dataBase) {
		return dataBase.table(table).primaryKey().pkColumnNames();
	}
	
	/**
	 * Include lists are looked up by the table name lowercased in the English locale. Each listed
	 * column found in both databases is kept. One found only in the source is reported as missing
	 * from the destination, and any other as missing from the source. These column diffs carry
	 * only the table name. Without a list, the column names come from the source and destination
	 * name sets.
	 */
	public static Set<String> findColumnsToCompare(String table, DBComparatorObject comparatorObj,
			Map<String, Set<String>> tableVsColumns) {
		Set<String> columnsToCompare = new HashSet<>();
		Set<String> sourceColumnNames = comparatorObj.getSourceDatabase().table(table).columnNames();
		Set<String> destinationColumnNames = comparatorObj.getDestinationDatabase().table(table).columnNames();
		Set<String> columnsToInclude = tableVsColumns != null ? tableVsColumns.get(table.toLowerCase(Locale.ENGLISH)) : null;
		if (columnsToInclude != null) {
			for (String column : columnsToInclude) {
				if (sourceColumnNames.contains(column) && destinationColumnNames.contains(column)) {
					columnsToCompare.add(column);
				} else if (sourceColumnNames.contains(column)) {
					comparatorObj.getDbFileWriter().writeDiffToFile(new DataDiff(table, DataDiffType.COLUMN_NOT_PRESENT_IN_DESTINATION));
				} else {
					comparatorObj.getDbFileWriter().writeDiffToFile(new DataDiff(table, DataDiffType.COLUMN_NOT_PRESENT_IN_SOURCE));
				}
			}
		} else if(CollectionUtil.checkIfCollectionContainsAll(sourceColumnNames, destinationColumnNames)) {
			columnsToCompare = sourceColumnNames;
		} else {
			// Only columns from the intersection helper that appear in both name sets are added.
			// Any others are reported as missing.
			Set<String> commonColumns = CollectionUtil.getIntersectionBetweenSets(sourceColumnNames, destinationColumnNames);
			for(String column : commonColumns) {
				if (sourceColumnNames.contains(column) && destinationColumnNames.contains(column)) {
					columnsToCompare.add(column);
				} else if (sourceColumnNames.contains(column)) {
					comparatorObj.getDbFileWriter().writeDiffToFile(new DataDiff(table, DataDiffType.COLUMN_NOT_PRESENT_IN_DESTINATION));
				} else {
					comparatorObj.getDbFileWriter().writeDiffToFile(new DataDiff(table, DataDiffType.COLUMN_NOT_PRESENT_IN_SOURCE));
				}
			}
		}
		return columnsToCompare;
	}
}
