/*
 * Turns the configured data.datatypes include and exclude lists of JDBC type names into
 * java.sql.Types codes. A missing data section, datatypes section or list is treated as an empty
 * list.
 */
package com.zoho.dbanalyzer.utils;

import com.zoho.dbanalyzer.model.input.Datatypes;
import com.zoho.dbanalyzer.model.input.Input;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class InputDataTypeUtil {

	/**
	 * @return data.datatypes.include as java.sql.Types numbers, empty when absent
	 */
	public static List<Integer> dataTypesToInclude(Input input) {
		Datatypes datatypes = input.getData() != null ? input.getData().getDatatypes() : null;
		return toSqlTypes(datatypes != null ? datatypes.getInclude() : null);
	}

	/**
	 * @return data.datatypes.exclude as java.sql.Types numbers, empty when absent
	 */
	public static List<Integer> dataTypesToExclude(Input input) {
		Datatypes datatypes = input.getData() != null ? input.getData().getDatatypes() : null;
		return toSqlTypes(datatypes != null ? datatypes.getExclude() : null);
	}

	private static List<Integer> toSqlTypes(List<String> typeNames) {
		if (typeNames == null) {
			return new ArrayList<>();
		}
		// Names are upper-cased before JDBCType.valueOf, so varchar gives VARCHAR and its code 12.
		// An unknown name throws IllegalArgumentException from valueOf here.
		return typeNames.stream().map(name -> JDBCType.valueOf(name.toUpperCase(Locale.ENGLISH)).getVendorTypeNumber())
				.collect(Collectors.toList());
	}
}
