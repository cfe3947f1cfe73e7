/*
 * Compares a source and a destination schema element by element (primary keys, columns, foreign
 * keys, indexes and unique keys) and reports each mismatch as a SchemaDiff holding the element
 * name, a diff type and string forms of both values. Every public compare method takes the source
 * first and the destination second, and either may be null. One present and one null gives an
 * existence diff, while both null gives null or an empty list, depending on the method. Names and
 * column lists are compared ignoring case through the isNotEquals helpers. Column defaults are
 * converted per database type through DataType, and foreign key rules may be read over the given
 * connections through FKConstraintUtil.
 */
package com.zoho.dbanalyzer.compare.schema.database;

import com.zoho.database.model.Column;
import com.zoho.database.model.ForeignKey;
import com.zoho.database.model.Index;
import com.zoho.database.model.PrimaryKey;
import com.zoho.database.model.UniqueKey;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.SchemaDiffType;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;
import com.zoho.dbanalyzer.schema.DataType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stateless static helpers; callers must handle the different empty results: the list methods
 * return null or an empty list, and the single-diff methods return null when nothing differs.
 */
public class DatabaseComparatorUtil {

    /**
     * Returns null when there is nothing to compare; otherwise it returns a list, possibly empty,
     * of name, column and existence diffs. Column lists are copied into LinkedLists and compared
     * in order, so [A, B] against [B, A] is a difference.
     */
    public static List<SchemaDiff> comparePKColumns (PrimaryKey sourcePk, PrimaryKey destPk, DBType srcDBType, DBType dstDBType) {
        if (sourcePk == null && destPk == null) {
            return null;
        }

        String sourcePkName = null;
        String destPkName = null;

        List<String> dstColumns = Collections.emptyList();
        List<String> srcColumns = Collections.emptyList();

        if (sourcePk != null) {
            sourcePkName = sourcePk.name();
            srcColumns = sourcePk.pkColumnNames().stream().collect(Collectors.toCollection(LinkedList::new));
        }
        if (destPk != null) {
            destPkName = destPk.name();
            dstColumns = destPk.pkColumnNames().stream().collect(Collectors.toCollection(LinkedList::new));
        }
        // A key object whose name is null counts as absent, so two unnamed keys report nothing
        // even if their columns differ.
        if (sourcePkName == null && destPkName == null) {
            return null;
        }

        List<SchemaDiff> diff = new ArrayList<>();
        // The source name is preferred as the diff's label, and the destination name is used only
        // when the source has none.
        String pkName = sourcePkName != null ? sourcePkName : destPkName;
        if (sourcePkName != null && destPkName != null) {
            // Primary key names are not compared when either side is MySQL; column lists are still
            // compared below.
            if (srcDBType != DBType.MYSQL && dstDBType != DBType.MYSQL && isNotEquals(sourcePkName, destPkName)) {
                diff.add(getDiffObject(SchemaDiffType.PRIMARY_KEY_NAME, pkName, sourcePkName, destPkName));
            }
            if (isNotEquals(srcColumns, dstColumns)) {
                diff.add(getDiffObject(SchemaDiffType.PRIMARY_KEY_COLUMNS, pkName, String.join(",", srcColumns), String.join(",", dstColumns)));
            }
        } else {
            // Exactly one side has a named key here; an empty column list is reported as null,
            // just like the missing side.
            diff.add(getDiffObject(SchemaDiffType.IS_PK_EXISTS, pkName, srcColumns.isEmpty() ? null : String.join(",", srcColumns), dstColumns.isEmpty() ? null : String.join(",", dstColumns)));
        }
        return diff;
    }


    /**
     * The caller decides whether types are compared at all (isSrcDataTypeHaveRelevantDestDataType
     * true skips them) and whether size and precision are compared (isMaxLengthComparable). The
     * two maps, keyed by column name, can only lower the metadata size: metadata 255 with a map
     * value of 100 gives 100, while a map value of 300 leaves 255.
     */
    public static List<SchemaDiff> compareColumns(Column srcColumn, Column destColumn, DBType srcDBType, DBType dstDBType, boolean srcColumnIsPK, boolean dstColumnIsPK, boolean isMaxLengthComparable, boolean isSrcDataTypeHaveRelevantDestDataType, Map<String, Integer> srcColumnVsMaxSize, Map<String, Integer> destColumnVsMaxSize) {
        if (srcColumn == null && destColumn == null) {
            return Collections.emptyList();
        }
        String columnName = srcColumn != null ? srcColumn.name() : destColumn.name();
        List<SchemaDiff> diff = new ArrayList<>();
        if (srcColumn != null && destColumn != null) {

            // Upper-cased type names are what the DataType transformers receive below, so their
            // lookups see one spelling per type.
            String srcDataType = srcColumn.type().toUpperCase(Locale.ENGLISH);
            String dstDataType = destColumn.type().toUpperCase(Locale.ENGLISH);

            if (!isSrcDataTypeHaveRelevantDestDataType && !srcDataType.equalsIgnoreCase(dstDataType)) {
                diff.add(getDiffObject(SchemaDiffType.COLUMN_DATA_TYPE, columnName, srcColumn.type(), destColumn.type()));
            }

            if (isMaxLengthComparable) {
                int srcMaxSize = srcColumn.maxSize();
                int destMaxSize = destColumn.maxSize();

                Integer srcMaxSizeFromCC = srcColumnVsMaxSize != null ? srcColumnVsMaxSize.get(srcColumn.name()) : null;
                Integer destMaxSizeFromCC = destColumnVsMaxSize != null ? destColumnVsMaxSize.get(destColumn.name()) : null;

                if (srcMaxSizeFromCC != null && srcMaxSizeFromCC < srcMaxSize) {
                    srcMaxSize = srcMaxSizeFromCC;
                }
                if (destMaxSizeFromCC != null && destMaxSizeFromCC < destMaxSize) {
                    destMaxSize = destMaxSizeFromCC;
                }

                if (srcMaxSize != destMaxSize) {
                    diff.add(getDiffObject(SchemaDiffType.COLUMN_MAX_SIZE, columnName, srcMaxSize, destMaxSize));
                }
                if (srcColumn.precision() != destColumn.precision()) {
                    diff.add(getDiffObject(SchemaDiffType.COLUMN_PRECISION, columnName, srcColumn.precision(), destColumn.precision()));
                }
            }

            // Defaults are handled in two steps: the raw metadata string is first extracted for
            // that database, then turned into a typed value, so equal defaults written differently
            // by two databases can compare equal.
            DataType.DefaultValueTransformer srcType = DataType.getInstance(srcDBType);
            DataType.DefaultValueTransformer dstType = DataType.getInstance(dstDBType);

            String srcDefVal = srcType.getDefaultValueFromMetaDataString(srcColumn.defaultValue(), srcDataType);
            String destDefVal = dstType.getDefaultValueFromMetaDataString(destColumn.defaultValue(), dstDataType);

            // Default value and nullability are skipped if either side's column is part of a
            // primary key.
            if (!srcColumnIsPK && !dstColumnIsPK) {
                Object convertedSrcVal = srcType.getDefaultValue(srcDataType, srcDefVal);
                Object convertedDestVal = dstType.getDefaultValue(dstDataType, destDefVal);
                // The destination value is passed first because isEquals narrows only its first
                // argument in the MSSQL Float/Double case.
                if (!isEquals(convertedDestVal, convertedSrcVal, dstDBType)) {
                    diff.add(getDiffObject(SchemaDiffType.COLUMN_DEFAULT_VALUE, columnName, convertedSrcVal, convertedDestVal));
                }

                if (srcColumn.isNullable() != destColumn.isNullable()) {
                    diff.add(getDiffObject(SchemaDiffType.COLUMN_NULLABLE, columnName, srcColumn.isNullable(), destColumn.isNullable()));
                }
            }

            // Position is compared for every matched column, including key columns, so an inserted
            // column shifts the positions after it and reports a diff for each.
            if (!srcColumn.ordinalPosition().equals(destColumn.ordinalPosition())) {
                diff.add(getDiffObject(SchemaDiffType.COLUMN_POSITION, columnName, srcColumn.ordinalPosition(), destColumn.ordinalPosition()));
            }
        } else {
            // The existence diff records presence as the strings "true" and "false" rather than
            // any column detail.
            diff.add(getDiffObject(SchemaDiffType.IS_COLUMN_EXISTS, columnName, srcColumn != null, destColumn != null));
        }
        return diff;
    }

    /**
     * Produces existence, delete-rule, column and parent-table diffs; it throws SQLException only
     * from the trigger lookups, which happen only when computeConstraintFromTrigger is set.
     */
    public static List<SchemaDiff> compareForeignKey(ForeignKey srcFK, ForeignKey destFK, DBType  srcDBType, DBType dstDBType, Connection sourceConnection, Connection destConnection, boolean computeConstraintFromTrigger) throws SQLException {

        if (srcFK == null && destFK == null) {
            return Collections.emptyList();
        }
        List<SchemaDiff> diff = new ArrayList<>();
        String fkName = srcFK != null ? srcFK.name() : destFK.name();

        // These joined column names are used only for the existence diff when exactly one side has
        // the key.
        String srcFKColumns = srcFK != null ? srcFK.fkColumns().stream().map(ForeignKey.ForeignKeyColumn::columnName).collect(Collectors.joining(",")) : null;
        String destFKColumns = destFK != null ? destFK.fkColumns().stream().map(ForeignKey.ForeignKeyColumn::columnName).collect(Collectors.joining(",")) : null;
        if (srcFK != null && destFK != null) {

            String srcConstraint = srcFK.constraint();
            String destConstraint = destFK.constraint();

            // For MSSQL, an empty constraint string is replaced by the delete rule found from a
            // trigger; a result of -1 means none was found and the empty string is kept.
            if(computeConstraintFromTrigger && dstDBType == DBType.MSSQL && destConstraint.equals("")) {
                int deleteRule = FKConstraintUtil.getConstraintFromTrigger(destFK, destConnection);
                if (deleteRule != -1) {
                    destConstraint =  FKConstraintUtil.constraint(deleteRule);
                }
            }

            if(computeConstraintFromTrigger && srcDBType == DBType.MSSQL && srcConstraint.equals("")) {
                int deleteRule = FKConstraintUtil.getConstraintFromTrigger(srcFK, sourceConnection);
                if (deleteRule != -1) {
                    srcConstraint = FKConstraintUtil.constraint(deleteRule);
                }
            }

            // Constraint text is compared ignoring case, and an empty rule against a real rule is
            // a difference.
            if (isNotEquals(srcConstraint, destConstraint)) {
                diff.add(getDiffObject(SchemaDiffType.FK_DELETE_RULE, fkName, srcConstraint, destConstraint));
            }


            diff.addAll(compareFKColumns(fkName, srcFK.fkColumns(), destFK.fkColumns()));

            // Parent table names are compared ignoring case, so ORDERS and orders match.
            if (isNotEquals(srcFK.parentTableName(), destFK.parentTableName())) {
                diff.add(getDiffObject(SchemaDiffType.FK_PARENT_TABLE, fkName, srcFK.parentTableName(), destFK.parentTableName()));
            }

        } else {
            diff.add(getDiffObject(SchemaDiffType.IS_FK_EXISTS, fkName, srcFKColumns, destFKColumns));
        }
        return diff;
    }

    /**
     * When the counts differ, one FK_COLUMNS diff is returned; otherwise local and referenced
     * columns are checked separately, giving up to two diffs. For example, A→X,B→Y against A→X,B→Z
     * yields only a reference diff, "X,Y" against "X,Z".
     */
    private static List<SchemaDiff> compareFKColumns(String fkName, List<ForeignKey.ForeignKeyColumn> lhsColumns, List<ForeignKey.ForeignKeyColumn> rhsColumns) {

        List<SchemaDiff> diff = new ArrayList<>();

        if (lhsColumns.size() != rhsColumns.size()) {
            diff.add(getDiffObject(SchemaDiffType.FK_COLUMNS, fkName, lhsColumns.stream().map(ForeignKey.ForeignKeyColumn::columnName).collect(Collectors.joining(",")), rhsColumns.stream().map(ForeignKey.ForeignKeyColumn::columnName).collect(Collectors.joining(","))));
        } else {

            String lhsLocalCols = lhsColumns.stream()
                    .map(ForeignKey.ForeignKeyColumn::columnName)
                    .collect(Collectors.joining(","));
            String rhsLocalCols = rhsColumns.stream()
                    .map(ForeignKey.ForeignKeyColumn::columnName)
                    .collect(Collectors.joining(","));

            if (isNotEquals(lhsLocalCols, rhsLocalCols)) {
                diff.add(getDiffObject(SchemaDiffType.FK_LOCAL_COLUMNS_DIFFER, fkName, lhsLocalCols, rhsLocalCols));
            }

            String lhsRefCols = lhsColumns.stream()
                    .map(ForeignKey.ForeignKeyColumn::parentColumnName)
                    .collect(Collectors.joining(","));
            String rhsRefCols = rhsColumns.stream()
                    .map(ForeignKey.ForeignKeyColumn::parentColumnName)
                    .collect(Collectors.joining(","));

            if (isNotEquals(lhsRefCols, rhsRefCols)) {
                diff.add(getDiffObject(SchemaDiffType.FK_REFERENCE_COLUMNS_DIFFER, fkName, lhsRefCols, rhsRefCols));
            }
        }
        return diff;
    }


    /**
     * Returns at most one diff: column order and names are compared for matched indexes, and the
     * existence diff carries the present side's columns.
     */
    public static SchemaDiff compareIndex (Index srcIndex, Index destIndex) {

        if (srcIndex == null && destIndex == null) {
            return null;
        }
        String indexName = srcIndex != null ? srcIndex.name() : destIndex.name();
        if(srcIndex != null && destIndex != null) {
            if(isNotEquals(srcIndex.indexColumnNames(), destIndex.indexColumnNames())) {
                return getDiffObject(SchemaDiffType.INDEX_COLUMNS, indexName, String.join(",", srcIndex.indexColumnNames()), String.join(",", destIndex.indexColumnNames()));
            }
        } else {
            return getDiffObject(SchemaDiffType.IS_INDEX_EXISTS, indexName, srcIndex != null ? String.join(",", srcIndex.indexColumnNames()): null, destIndex != null ? String.join(",", destIndex.indexColumnNames()): null);
        }
        return null;
    }

    /**
     * Presence is decided by the column list, not the key object, so a key whose ukColumnNames is
     * null is treated as missing.
     */
    public static SchemaDiff compareUK (UniqueKey srcUK, UniqueKey destUK) {

        if (srcUK == null && destUK == null) {
            return null;
        }

        List<String> srcUKColumns = null;
        List<String> destUKColumns = null;

        String srcUKName = null;
        String destUKName = null;

        if (srcUK != null) {
            srcUKName = srcUK.name();
            srcUKColumns = srcUK.ukColumnNames();
        }
        if (destUK != null) {
            destUKName = destUK.name();
            destUKColumns = destUK.ukColumnNames();
        }
        // The label follows the same rule: the source name is used only when the source has
        // columns.
        String ukName = srcUKColumns != null ? srcUKName : destUKName;

        if(srcUKColumns != null && destUKColumns != null) {
            if(isNotEquals(srcUKColumns, destUKColumns)) {
                return getDiffObject(SchemaDiffType.UK_COLUMNS, ukName, String.join(",", srcUKColumns), String.join(",", destUKColumns));
            }
        } else {
            return getDiffObject(SchemaDiffType.IS_UNIQUE_KEY_EXISTS, ukName, srcUKColumns != null ? String.join(",", srcUKColumns) : null, destUKColumns != null ? String.join(",", destUKColumns): null);
        }
        return null;
    }

    /**
     * Values are stored as strings via toString, and nulls stay null, so a missing side can be
     * told apart from an empty one.
     */
    private static SchemaDiff getDiffObject(SchemaDiffType diffType, String name, Object srcValue, Object destValue) {
        return new SchemaDiff(name, diffType, srcValue != null ? srcValue.toString() : null, destValue != null ? destValue.toString() : null);
    }

    /**
     * Two nulls are equal, null against any string differs, and otherwise case is ignored.
     */
    private static boolean isNotEquals(String string1, String string2) {
        return  string1 == null ? string2 != null : !string1.equalsIgnoreCase(string2);
    }

    /**
     * A null list on either side always counts as different; otherwise the List.toString forms are
     * compared ignoring case, so [id, name] equals [ID, NAME].
     */
    private static boolean isNotEquals(List<String> srcColumns, List<String> dstColumns) {
        return srcColumns == null || dstColumns == null || isNotEquals(srcColumns.toString(), dstColumns.toString());
    }
    /**
     * For an MSSQL destination, a Double in the first argument is narrowed to float when the
     * second is a Float, so 0.1 and 0.1f compare equal. Strings ignore case, and other values use
     * equals, so Integer 1 and Long 1 differ.
     */
    private static boolean isEquals(Object obj1, Object obj2, DBType dstDBType) {

        if (dstDBType == DBType.MSSQL && obj2 instanceof Float && obj1 instanceof Double) {
            obj1 = ((Double) obj1).floatValue();
        }
        return obj1 == null ? obj2 == null : (obj1 instanceof String && obj2 instanceof String ? ((String) obj1).equalsIgnoreCase((String) obj2) : obj1.equals(obj2));
    }
}
