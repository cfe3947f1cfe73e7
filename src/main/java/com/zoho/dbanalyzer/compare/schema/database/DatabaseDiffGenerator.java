/*
 * Compares one table's schema between a source and a destination database and records each
 * difference through the inherited addDiff. compare() runs compareTables, which first fills the
 * primary-key column lists, then compares columns, and then, where the table's rules allow,
 * foreign keys, unique keys and indexes. Each kind is matched by name in two passes. The first
 * pass pairs every source item with the destination item of the same name. The second pass pairs
 * destination items not yet seen with their source lookup, so items present on only one side are
 * still compared. DatabaseComparatorUtil builds the diffs, which are written through the
 * comparator object's DB file writer.
 */
package com.zoho.dbanalyzer.compare.schema.database;

import com.zoho.database.model.Column;
import com.zoho.database.model.ForeignKey;
import com.zoho.database.model.Index;
import com.zoho.database.model.PrimaryKey;
import com.zoho.database.model.Table;
import com.zoho.database.model.UniqueKey;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.schema.DiffGenerator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseDiffGenerator extends DiffGenerator {

    private static final Logger LOGGER = Logger.getLogger(DatabaseDiffGenerator.class.getName());
    private final Table srcTable;
    private final Table destTable;
    private final String tableName;
    private final DBType srcDBType, dstDBType;
    /**
     * Filled by comparePKColumns and read by the per-column comparison to flag key columns, so
     * they stay empty until that step has run.
     */
    private final List<String> srcPKColumns = new ArrayList<>();
    private final List<String> destPKColumns = new ArrayList<>();
    private final DBComparatorObject comparatorObj;
    /**
     * Rules gate the constraint checks through compare(constraint); a null columnsToCompare means
     * every column is compared, otherwise only the names in it, matched ignoring case.
     */
    private final List<TableRule> rulesToApply;
    private final Set<String> columnsToCompare;

    public DatabaseDiffGenerator(Table srcTable, DBType srcType, Table destTable, DBType dstType, DBComparatorObject comparatorObj, Set<String> columnsToCompare, List<TableRule> rulesToApply){
        // The name comes from whichever table is non-null, source first, and is used in logs and
        // as the table argument when diffs are written.
        this.tableName = srcTable != null ? srcTable.name() : destTable.name();
        this.srcTable = srcTable;
        this.destTable = destTable;
        this.srcDBType = srcType;
        this.dstDBType = dstType;
        this.comparatorObj = comparatorObj;
        this.columnsToCompare = columnsToCompare;
        this.rulesToApply = rulesToApply;
    }

    public void compare() throws SQLException {
        try {
            compareTables();
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Error during schema comparison for table :: {0}", tableName);
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    private void compareTables() throws SQLException {
        LOGGER.log(Level.FINE, "Started validating PK columns of the table {0}", tableName);
        // Primary keys go first because this call fills srcPKColumns and destPKColumns, which
        // compareColumns reads. The lists are filled even when the primarykey rule turns the key
        // diff off.
        comparePKColumns(srcTable.primaryKey(), destTable.primaryKey(), srcDBType, dstDBType);
        compareColumns();
        if (compare("foreignkey")) {
            compareForeignKeys(srcTable, destTable);
        }
        if (compare("uniquekey")) {
            compareUnique();
        }
        if (compare("index")) {
            compareIndex();
        }

    }

    private void comparePKColumns(PrimaryKey sourcePk, PrimaryKey destPk, DBType srcDBType, DBType dstDBType) {
        List<String> srcColumns = sourcePk != null ? sourcePk.pkColumnNames() : null;
        List<String> dstColumns = destPk != null ? destPk.pkColumnNames() : null;
        if (compare("primarykey")) {
            addDiff(DatabaseComparatorUtil.comparePKColumns(sourcePk, destPk, srcDBType, dstDBType));
        }
        if (srcColumns != null) {
            srcPKColumns.addAll(srcColumns);
        }
        if (dstColumns != null) {
            destPKColumns.addAll(dstColumns);
        }
    }


    private void compareColumns() {
        LOGGER.log(Level.FINE, "Started validating table columns {0}", tableName);
        // Size maps are built only for a Postgres side and only when isMickey() holds; otherwise
        // null is passed along to every column comparison.
        final Map<String, Integer> sourceColumnVsMaxSize = srcDBType == DBType.POSTGRES && isMickey() ? parseCCGetMaxSize(srcTable) : null;
        final Map<String, Integer> destColumnVsMaxSize = dstDBType == DBType.POSTGRES && isMickey() ? parseCCGetMaxSize(destTable) : null;
        List<String> comparedColumnNames = new ArrayList<>();
        for (Column srcColumn : srcTable.columns()) {
             if (columnsToCompare != null && !columnsToCompare.stream().anyMatch(srcColumn.name()::equalsIgnoreCase)) continue;
            // Names are stored lowercased so the destination pass can skip columns already handled
            // here, whatever their case.
            comparedColumnNames.add(srcColumn.name().toLowerCase());
            Column destCol = null;
            try {
                // A lookup that throws IllegalArgumentException leaves destCol null, so the column
                // is compared as missing on that side.
                destCol = destTable.column(srcColumn.name());
            } catch (IllegalArgumentException e) {
                // Column missing in destination; compared as null
            }
            compareColumns(srcColumn, destCol, sourceColumnVsMaxSize, destColumnVsMaxSize);
        }
        // Example: source columns Id and Name with destination columns ID and Age first give the
        // pairs for Id and Name. This pass then compares only Age, against the source lookup of
        // Age, and skips ID because id is already recorded.
        for (Column destColumn : destTable.columns()) {
            if (comparedColumnNames.contains(destColumn.name().toLowerCase()) || (columnsToCompare != null && !columnsToCompare.stream().anyMatch(destColumn.name()::equalsIgnoreCase))) {
                continue;
            }
            Column srcColumn = null;
            try {
                srcColumn = srcTable.column(destColumn.name());
            } catch (IllegalArgumentException e) {
                // Column missing in source; compared as null
            }
            compareColumns(srcColumn, destColumn, sourceColumnVsMaxSize, destColumnVsMaxSize);
        }
    }

    private void compareColumns(Column srcColumn, Column destColumn, final Map<String, Integer> sourceColumnVsMaxSize, final Map<String, Integer> destColumnVsMaxSize) {
        String columnName = srcColumn != null ? srcColumn.name() : destColumn.name();
        LOGGER.log(Level.FINE, "Comparing column :: {0}, for table ::{1}", new String[]{columnName, tableName});
        boolean isSourceColumnMaxLengthComparable = comparatorObj.getConfigObj().getInputConf().getSchema().getMaxlengthComparable().isMaxLengthComparable(srcDBType, srcColumn != null ? srcColumn.type() : null);
        boolean isDestColumnMaxLengthComparable = comparatorObj.getConfigObj().getInputConf().getSchema().getMaxlengthComparable().isMaxLengthComparable(dstDBType, destColumn != null ? destColumn.type() : null);
        // Max length is compared only when the configuration marks both sides' types as comparable
        // for their DB types; a missing column passes a null type.
        boolean isMaxLengthComparable = isSourceColumnMaxLengthComparable && isDestColumnMaxLengthComparable;
        final String srcDataType = srcColumn != null ? srcColumn.type().toUpperCase(Locale.ENGLISH) : null;
        final String dstDataType = destColumn != null ? destColumn.type().toUpperCase(Locale.ENGLISH) : null;
        // Key membership is checked against the lists filled earlier, ignoring case.
        final boolean srcColumnIsPK = srcPKColumns.stream().anyMatch(columnName::equalsIgnoreCase);
        final boolean dstColumnIsPK = destPKColumns.stream().anyMatch(columnName::equalsIgnoreCase);
        // contains() is false whenever both databases are of the same type, so this flag only
        // matters across database types.
        final boolean isSrcDataTypeHaveRelevantDestDataType = contains(srcDBType, srcDataType, dstDBType, dstDataType);
        addDiff(DatabaseComparatorUtil.compareColumns(srcColumn, destColumn, srcDBType, dstDBType, srcColumnIsPK, dstColumnIsPK, isMaxLengthComparable, isSrcDataTypeHaveRelevantDestDataType, sourceColumnVsMaxSize, destColumnVsMaxSize));
    }

    private void compareForeignKeys(Table srcTable, Table destTable) throws SQLException {
        LOGGER.log(Level.FINE, "Started validating FKeys of the table {0}", tableName);
        // A case-insensitive set, so a destination key whose name differs from a source key only
        // in case is not compared a second time; indexes and unique keys use the same rule.
        Set<String> comparedFKs = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (ForeignKey srcFK : srcTable.foreignKeys()) {
            final String srcFKName = srcFK.name();
            comparedFKs.add(srcFKName);
           ForeignKey destFK = destTable.foreignKey(srcFKName);
           compareForeignKey(srcFK, destFK);
        }
        for (ForeignKey dstFK : destTable.foreignKeys()) {
            final String destFKName = dstFK.name();
            if (!comparedFKs.contains(destFKName)) {
                ForeignKey srcFK = srcTable.foreignKey(destFKName);
                compareForeignKey(srcFK, dstFK);
            }
        }
    }

    private void compareForeignKey(ForeignKey srcFK, ForeignKey destFK) throws SQLException {
        // A connection is opened only for a MSSQL side whose foreign key has an empty constraint
        // string. The other side gets null, which try-with-resources skips on close, and any
        // opened connection is closed after the comparison.
        try (Connection srcConn = (srcDBType == DBType.MSSQL && srcFK != null && srcFK.constraint().equals("")) ? comparatorObj.getSourceDataSource().getConnection() : null;
                Connection dstConn = (dstDBType == DBType.MSSQL && destFK != null && destFK.constraint().equals("")) ? comparatorObj.getDestinationDataSource().getConnection() : null
        ) {
            addDiff(DatabaseComparatorUtil.compareForeignKey(srcFK, destFK, srcDBType, dstDBType, srcConn, dstConn,isMickey()));
        }
    }

    private void compareIndex(){
        LOGGER.log(Level.FINE, "Started validating Indexes table {0}", tableName);
        Set<String> comparedIndexNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for(Index srcIndex : srcTable.indexes()) {
            comparedIndexNames.add(srcIndex.name());
           Index destIndex = destTable.index(srcIndex.name());
           addDiff(DatabaseComparatorUtil.compareIndex(srcIndex, destIndex));
        }
        for(Index destIndex : destTable.indexes()) {
            if (!comparedIndexNames.contains(destIndex.name())) {
                Index srcIndex = srcTable.index(destIndex.name());
                addDiff(DatabaseComparatorUtil.compareIndex(srcIndex, destIndex));
            }
        }
    }

    private void compareUnique(){
        LOGGER.log(Level.FINE, "Started validating Indexes table {0}", tableName);
        Set<String> comparedUKNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for(UniqueKey srcUk : srcTable.uniqueKeys()) {
            comparedUKNames.add(srcUk.name());
            UniqueKey destUk = destTable.uniqueKey(srcUk.name());
            addDiff(DatabaseComparatorUtil.compareUK(srcUk, destUk));
        }
        for(UniqueKey destUk : destTable.uniqueKeys()) {
            if (!comparedUKNames.contains(destUk.name())) {
                UniqueKey srcUk = srcTable.uniqueKey(destUk.name());
                addDiff(DatabaseComparatorUtil.compareUK(srcUk, destUk));
            }
        }
    }

    private boolean contains(DBType srcDB, String srcDataType, DBType destDB, String destDataType) {
       return srcDB!=destDB && comparatorObj.getConfigObj().getInputConf().getSchema().getDatatypeComparison().isSourceHaveEquivalentDestDatatype(srcDB, srcDataType, destDB, destDataType);
    }

    private void addDiff(SchemaDiff schemaDiff) {
        // Every diff is written with this table's name and an empty last argument through the
        // comparator's DB file writer.
        addDiff(schemaDiff, comparatorObj.getDbFileWriter(), tableName, "");
    }

    private void addDiff(List<SchemaDiff> diffList) {
        // A null list adds nothing.
        if (diffList != null) {
            for (SchemaDiff diff : diffList) {
                addDiff(diff);
            }
        }
    }

    private boolean compare(final String constraint) {
        return compare(rulesToApply, constraint);
    }

    private boolean isMickey() {
        // True only when comparatorObj's runtime class is a subclass rather than
        // DBComparatorObject itself.
        return !comparatorObj.getClass().equals(DBComparatorObject.class);
    }
}
