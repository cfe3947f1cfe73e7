/*
 * Compares the rows of one table across two result sets and writes each difference it finds
 * through the comparator's file writer. compareData walks both cursors together by primary key and
 * reports rows missing on either side. For rows whose keys match, it sends each column to a
 * date/time, decimal or plain comparison based on the source column's SQL type. Those comparisons
 * fall back to plain string comparison on errors and to a null check when either value is null.
 * Configuration and the rule list set the time tolerance, decimal precision, excluded types,
 * lowercasing, trimming and null-to-empty handling.
 */
package com.zoho.dbanalyzer.data.utils;

import com.zoho.database.model.Table;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.utils.RuleGroupUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataCompareHandler {
	private static final Logger LOGGER = Logger.getLogger(DataCompareHandler.class.getName());
	private final DBComparatorObject comparatorObj;
	/**
	 * Both cursors are shared by every compare method, and the column methods read whatever row
	 * each cursor currently sits on. Calling previous() in compareData means both result sets must
	 * be scrollable.
	 */
	private final ResultSet srcRecords, destRecords;
	private final List<TableRule> rulesToApply;

	public DataCompareHandler(DBComparatorObject comparatorObj, ResultSet srcRecords, ResultSet destRecords,
			List<TableRule> rulesToApply) {
		this.comparatorObj = comparatorObj;
		this.srcRecords = srcRecords;
		this.destRecords = destRecords;
		this.rulesToApply = rulesToApply;
	}
	
	/**
	 * Differences no larger than the configured tolerance in seconds are not reported. With a
	 * tolerance of 1, 10:00:00 and 10:00:01 differ by exactly 1000 ms and pass. The diff records
	 * the raw strings, not the parsed dates.
	 */
	private void compareDateOrTimeTypes(String table, StringBuilder srcPrimaryKey, String column,
			SimpleDateFormat simpleDateFormat) {
		// Any read or parse error, including values that do not match the pattern, is handled in
		// the catch below.
		try {
			if(srcRecords.getString(column) != null && destRecords.getString(column) != null) {
				Date sourceDate = simpleDateFormat.parse(srcRecords.getString(column));
				Date destinationDate = simpleDateFormat.parse(destRecords.getString(column));
				if(!sourceDate.equals(destinationDate)) {
					if (Math.abs(sourceDate.getTime() - destinationDate.getTime()) > comparatorObj.getConfigObj()
							.getInputConf().getData().getTimestampDiffInSeconds() * 1000L) {
						DataDiff dataDiff = new DataDiff(table, srcPrimaryKey, DataDiffType.VALUE_NOT_EQUAL, column,
								srcRecords.getString(column), destRecords.getString(column));
						comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
					}
				}
			} else {
				compareIfOneOfValuesIsNull(table, srcPrimaryKey, column);
			}
		} catch (Exception e) {
			// Falls back to comparing the same column as plain text, so values that do not parse
			// are still compared.
			compareOtherDatatype(table, srcPrimaryKey, column);
			LOGGER.log(Level.SEVERE,
					"Exception occurred parsing datatype of row " + srcPrimaryKey + "and column " + column, e);
		}
	}

	/**
	 * Both values are rounded through String.format to the configured number of decimals before
	 * the strings are compared. For example, with precision 2, 1.001 and 1.004 both become "1.00"
	 * and match, while 1.005 becomes "1.01". Unlike the other comparisons, the diff stores these
	 * rounded strings. If a value cannot be turned into a BigDecimal, the column is compared as
	 * plain text instead.
	 */
	private void compareDecimalDatatype(String table, StringBuilder srcPrimaryKey, String column) {
		try {
			if(srcRecords.getObject(column) != null && destRecords.getObject(column) != null) {
				String form = "%." + comparatorObj.getConfigObj().getInputConf().getData().getFloatPrecision() + "f";
				String srcRecord = String.format(form, new BigDecimal(srcRecords.getObject(column).toString()));
				String destRecord = String.format(form, new BigDecimal(destRecords.getObject(column).toString()));
				if (!srcRecord.equals(destRecord)) {
					DataDiff dataDiff = new DataDiff(table, srcPrimaryKey, DataDiffType.VALUE_NOT_EQUAL, column,
							srcRecord, destRecord);
					comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
				}
			} else {
				compareIfOneOfValuesIsNull(table, srcPrimaryKey, column);
			}
		} catch (Exception e) {
			compareOtherDatatype(table, srcPrimaryKey, column);
			LOGGER.log(Level.SEVERE,
					"SQLException occurred parsing datatype of row " + srcPrimaryKey + "and column " + column, e);
		}
	}

	/**
	 * Compares the toString() forms of the two values, so it handles any type the other
	 * comparisons do not. Failures here are only logged and write no diff.
	 */
	private void compareOtherDatatype(String table, StringBuilder srcPrimaryKey, String column) {
		try {
			if(srcRecords.getObject(column) != null && destRecords.getObject(column) != null) {
				String srcRecord = srcRecords.getObject(column).toString();
				String destRecord = destRecords.getObject(column).toString();
				// When the rule named "case-sensitive" applies, both values are lowercased before
				// they are compared.
				if(checkIfRuleToApply(table, "case-sensitive")) {
					srcRecord = srcRecord.toLowerCase();
					destRecord = destRecord.toLowerCase();
				}
				// Trimming runs after the lowercasing, so both rules can apply to the same pair.
				if(checkIfRuleToApply(table, "ignore-leading-trailing-spaces")) {
					srcRecord = srcRecord.trim();
					destRecord = destRecord.trim();
				}
				if (!srcRecord.equals(destRecord)) {
					// The diff reports the original values, not the lowercased or trimmed copies.
					DataDiff dataDiff = new DataDiff(table, srcPrimaryKey, DataDiffType.VALUE_NOT_EQUAL, column,
							srcRecords.getObject(column).toString(), destRecords.getObject(column).toString());
					comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
				}
			} else {
				compareIfOneOfValuesIsNull(table, srcPrimaryKey, column);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Exception occurred parsing datatype of row " + srcPrimaryKey + "and column " + column, e);
		}
	}

	/**
	 * Reports a diff only when exactly one side is null, so two nulls count as equal. With the
	 * null-to-empty-mapping rule, a null against a blank or literal "null" string is not reported.
	 * For example, null against "  " is suppressed, but null against "x" is still reported.
	 */
	private void compareIfOneOfValuesIsNull(String table, StringBuilder srcPrimaryKey, String column) throws SQLException {
		String srcRecord = srcRecords.getString(column);
		String destRecord = destRecords.getString(column);
		if((srcRecord == null) ^ (destRecord == null)) {
			if (!checkIfRuleToApply(table, "null-to-empty-mapping")
					|| !checkIfRecordIsEmptyOrNull(srcRecord, destRecord)) {
				DataDiff dataDiff = new DataDiff(table, srcPrimaryKey, DataDiffType.VALUE_NOT_EQUAL, column, srcRecord,
						destRecord);
				comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
			}
		}
	}

	private boolean checkIfRecordIsEmptyOrNull(String srcRecord, String destRecord) {
		// Only the non-null side is checked, after trimming. If both are null, the result is
		// false.
		return srcRecord != null ? srcRecord.trim().equals("") || srcRecord.trim().equals("null") : destRecord != null && (destRecord.trim().equals("") || destRecord.trim().equals("null"));
	}

	/**
	 * Any text the BigDecimal constructor accepts counts as numeric, including "1e3". Text with
	 * surrounding spaces does not.
	 */
	private static boolean isNumeric(String strNum) {
		if (strNum == null) {
			return false;
		}
		try {
			new BigDecimal(strNum);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}
	
	/**
	 * Both cursors must start before their first row and be sorted by the primary key in the order
	 * used below, or rows are reported as missing. Keys are read from the source table's primary
	 * key and used for both sides. Rows left over after the joint walk are drained into the two
	 * missing-row reports that follow it.
	 */
	public void compareData(String table, Collection<String> columnNames) throws SQLException {
		List<String> srcPrimaryKeys = DatabaseUtil.getPrimaryKeys(table, comparatorObj.getSourceDatabase());
		Table srcTable = comparatorObj.getSourceDatabase().table(table);
		if (srcRecords.isBeforeFirst() && destRecords.isBeforeFirst()) {
			// Walks both result sets in primary key order, stepping back the side that is ahead on a mismatch
			while (!destRecords.isLast() && srcRecords.next() && destRecords.next()) {
				StringBuilder srcPrimaryKeyValue = getPrimaryKey(srcPrimaryKeys, srcRecords);
				StringBuilder destPrimaryKeyValue = getPrimaryKey(srcPrimaryKeys, destRecords);
				int compare = 0;
				// Key columns are compared in order, stopping at the first one that differs. When
				// both values are numeric they are compared as numbers: "9" against "10" gives -1,
				// whereas string comparison would put "9" after "10".
				for (String columnLabel : srcPrimaryKeys) {
					String sourceValue = srcRecords.getString(columnLabel);
					String destValue = destRecords.getString(columnLabel);
					if(isNumeric(sourceValue) && isNumeric(destValue)) {
						compare = new BigDecimal(sourceValue).compareTo(new BigDecimal(destValue));
					} else {
						compare = sourceValue.compareTo(destValue);
					}
					if (compare != 0) {
						break;
					}
				}
				if (compare == 0) {
					List<Integer> dataTypesToExcludeForCompare = comparatorObj.getConfigObj()
							.getDataTypesToExcludeForDataCompare();
					for (String column : columnNames) {
						// The source column's SQL type decides how both sides are compared. Types
						// listed in the configured exclusions are skipped entirely.
						int srcColumnType = srcTable.column(column).sqlType();
						if (dataTypesToExcludeForCompare != null && dataTypesToExcludeForCompare.contains(srcColumnType)) {
							continue;
						} else {
							compareBasedOnDataTypes(table, srcPrimaryKeyValue, column, srcColumnType);
						}
					}
				} else if (compare < 0) {
					// The source key is smaller, so that source row has no match in the
					// destination. The destination steps back so its current row is read again
					// against the next source row.
					destRecords.previous();
					DataDiff dataDiff = new DataDiff(table, srcPrimaryKeyValue,
							DataDiffType.VALUE_NOT_PRESENT_IN_DESTINATION, null, null, null);
					comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
				} else if (compare > 0) {
					// This is the mirror case: the destination row has no match in the source, so
					// the source cursor steps back.
					srcRecords.previous();
					DataDiff dataDiff = new DataDiff(table, destPrimaryKeyValue,
							DataDiffType.VALUE_NOT_PRESENT_IN_SOURCE, null, null, null);
					comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
				}
			}
		}
		// Source rows still unread after the walk are reported as absent from the destination.
		while (srcRecords.next()) {
			StringBuilder srcPrimaryKey = getPrimaryKey(srcPrimaryKeys, srcRecords);
			DataDiff dataDiff = new DataDiff(table, srcPrimaryKey,
					DataDiffType.VALUE_NOT_PRESENT_IN_DESTINATION, null, null, null);
			comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
		}
		// Destination rows still unread after the walk are reported as absent from the source.
		while (destRecords.next()) {
			StringBuilder destPrimaryKey = getPrimaryKey(srcPrimaryKeys, destRecords);
			DataDiff dataDiff = new DataDiff(table, destPrimaryKey,
					DataDiffType.VALUE_NOT_PRESENT_IN_SOURCE, null, null, null);
			comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
		}
	}

	/**
	 * Joins the key column values with "_". For example, keys (id, region) with values 5 and "eu"
	 * give "5_eu"; a null value appends "null".
	 */
	private StringBuilder getPrimaryKey(List<String> primaryKeys, ResultSet records) throws SQLException {
		StringBuilder primaryKeyValue = new StringBuilder();
		for(int i = 0 ; i < primaryKeys.size() ; i++) {
			primaryKeyValue.append(records.getString(primaryKeys.get(i)));
			if(i != (primaryKeys.size() - 1)) {
				primaryKeyValue.append("_");
			}
		}
		return primaryKeyValue;
	}

	/**
	 * A new format is built on each call. TIME, DATE and TIMESTAMP types, with or without time
	 * zone, parse with matching patterns. The four numeric types use the rounding comparison, and
	 * all other types compare as text.
	 */
	private void compareBasedOnDataTypes(String table, StringBuilder srcPrimaryKey, String column, int srcColumnType) {
		SimpleDateFormat simpleDateFormat;
		switch (srcColumnType) {
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
			simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
			compareDateOrTimeTypes(table, srcPrimaryKey, column, simpleDateFormat);
			break;
		case Types.DATE:
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			compareDateOrTimeTypes(table, srcPrimaryKey, column, simpleDateFormat);
			break;
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			compareDateOrTimeTypes(table, srcPrimaryKey, column, simpleDateFormat);
			break;
		case Types.NUMERIC:
		case Types.FLOAT:
		case Types.DECIMAL:
		case Types.DOUBLE:
			compareDecimalDatatype(table, srcPrimaryKey, column);
			break;
		default:
			compareOtherDatatype(table, srcPrimaryKey, column);
			break;
		}
	}
	
	private boolean checkIfRuleToApply(String table, String rule) {
		// Looks the rule name up in the rule list given to the constructor, through RuleGroupUtil.
		return RuleGroupUtil.checkIfRuleToApply(rulesToApply, rule);
	}
}
