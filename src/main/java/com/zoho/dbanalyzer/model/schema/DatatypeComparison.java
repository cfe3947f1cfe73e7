package com.zoho.dbanalyzer.model.schema;

import com.zoho.dbanalyzer.model.DBType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Gson-mapped compare_dt.conf: for each source DB type, each destination DB type and each source
 * type, the destination types that count as the same type.
 */
public class DatatypeComparison {

    private Map<String, Map<String, List<String>>> mysql;

    private Map<String, Map<String, List<String>>> postgres;

    private Map<String, Map<String, List<String>>> mssql;

    /**
     * Type names are matched ignoring case.
     */
    public boolean isSourceHaveEquivalentDestDatatype(DBType srcDB, String srcDataType, DBType destDB, String destDataType) {
        Map<String, Map<String, List<String>>> bySource = srcDB == DBType.MYSQL ? mysql : srcDB == DBType.POSTGRES ? postgres : mssql;
        Map<String, List<String>> equivalents = bySource != null && destDB != null ? bySource.get(destDB.name().toLowerCase(Locale.ENGLISH)) : null;
        if (equivalents == null || srcDataType == null || destDataType == null) {
            return false;
        }
        return equivalents.entrySet().stream().anyMatch(entry -> entry.getKey().equalsIgnoreCase(srcDataType)
                && entry.getValue().stream().anyMatch(destDataType::equalsIgnoreCase));
    }
}
