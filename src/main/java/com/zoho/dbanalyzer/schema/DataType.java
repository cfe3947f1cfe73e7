package com.zoho.dbanalyzer.schema;

import com.zoho.dbanalyzer.model.DBType;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reads column defaults the way each DB type writes them in its metadata, so that equal defaults
 * written differently compare equal.
 */
public class DataType {

	private static final Pattern INTEGER_TYPES = Pattern.compile("(TINY|SMALL|MEDIUM|BIG)?INT(EGER|2|4|8)?( UNSIGNED)?|(SMALL|BIG)?SERIAL");
	private static final Pattern DECIMAL_TYPES = Pattern.compile("(DECIMAL|NUMERIC|FLOAT[48]?|DOUBLE( PRECISION)?|REAL)( UNSIGNED)?");
	private static final Pattern BOOLEAN_TYPES = Pattern.compile("BOOL(EAN)?|BIT");

	public static DefaultValueTransformer getInstance(DBType dbType) {
		return new DefaultValueTransformer(dbType);
	}

	public static class DefaultValueTransformer {

		private final DBType dbType;

		private DefaultValueTransformer(DBType dbType) {
			this.dbType = dbType;
		}

		/**
		 * The bare default from the metadata text: Postgres '1'::numeric gives 1, MSSQL ((0))
		 * gives 0, and a quoted MySQL 'a' gives a. NULL or null gives null.
		 */
		public String getDefaultValueFromMetaDataString(String metaDataDefault, String dataType) {
			if (metaDataDefault == null) {
				return null;
			}
			String value = metaDataDefault.trim();
			if (dbType == DBType.MSSQL) {
				while (value.length() > 1 && value.startsWith("(") && value.endsWith(")")) {
					value = value.substring(1, value.length() - 1).trim();
				}
			} else if (dbType == DBType.POSTGRES) {
				value = value.replaceAll("::[\\w ]+(\\[\\])?", "").trim();
			}
			if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1).replace("''", "'");
			}
			return value.equalsIgnoreCase("NULL") ? null : value;
		}

		/**
		 * The value typed by the column type: Long for integer types, Double for decimal types
		 * (Float for an MSSQL REAL), Boolean for boolean types, else the String. A value that does
		 * not parse stays a String.
		 */
		public Object getDefaultValue(String dataType, String value) {
			if (value == null || dataType == null) {
				return value;
			}
			String type = dataType.toUpperCase(Locale.ENGLISH);
			try {
				if (INTEGER_TYPES.matcher(type).matches()) {
					return Long.valueOf(value);
				} else if (dbType == DBType.MSSQL && type.equals("REAL")) {
					return Float.valueOf(value);
				} else if (DECIMAL_TYPES.matcher(type).matches()) {
					return Double.valueOf(value);
				} else if (BOOLEAN_TYPES.matcher(type).matches()) {
					if (value.equalsIgnoreCase("true") || value.equals("1")) {
						return Boolean.TRUE;
					} else if (value.equalsIgnoreCase("false") || value.equals("0")) {
						return Boolean.FALSE;
					}
				}
			} catch (NumberFormatException e) {
				// stays a String
			}
			return value;
		}
	}
}
