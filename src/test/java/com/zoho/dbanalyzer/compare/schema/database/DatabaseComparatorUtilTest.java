/*
 * Checks DatabaseComparatorUtil's comparisons of primary keys, columns, foreign keys, indexes and
 * unique keys, building each model with the TestModels helpers. Each returned SchemaDiff becomes
 * one line of type, name, source and destination, joined by spaces. Each expected list therefore
 * also shows the order in which the comparator emits its diffs. Where a comparator returns null
 * instead of a list or diff, the raw result is checked with assertNull.
 */
package com.zoho.dbanalyzer.compare.schema.database;

import static com.zoho.database.model.TestModels.CASCADE;
import static com.zoho.database.model.TestModels.NO_ACTION;
import static com.zoho.database.model.TestModels.column;
import static com.zoho.database.model.TestModels.foreignKey;
import static com.zoho.database.model.TestModels.index;
import static com.zoho.database.model.TestModels.primaryKey;
import static com.zoho.database.model.TestModels.uniqueKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zoho.database.model.Column;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DatabaseComparatorUtilTest {

    /**
     * Calls stream() on the list, so a null list would throw here; null results are asserted
     * directly instead.
     */
    private static List<String> rows(List<SchemaDiff> diffs) {
        return diffs.stream().map(DatabaseComparatorUtilTest::row).collect(Collectors.toList());
    }

    private static String row(SchemaDiff diff) {
        // String concatenation prints a null side as the word null, which is why a missing object
        // reads like "IS_PK_EXISTS t_pkey null id".
        return diff == null ? null : diff.getDiffType() + " " + diff.getName() + " " + diff.getSource() + " " + diff.getDestination();
    }

    @Test
    void primaryKeyNameIsIgnoredWithMySqlAndMissingKeyIsReported() {
        // With a MySQL source, the names PRIMARY and t_pkey are not compared; only the column
        // lists id against ID,code differ, and the row carries the source key's name.
        assertEquals(List.of("PRIMARY_KEY_COLUMNS PRIMARY id ID,code"), rows(DatabaseComparatorUtil.comparePKColumns(
                primaryKey("PRIMARY", "id"), primaryKey("t_pkey", "ID", "code"), DBType.MYSQL, DBType.POSTGRES)));
        // Between two PostgreSQL keys the names t_pk and t_pkey differ, while id against ID gives
        // no column diff, so column names match regardless of case.
        assertEquals(List.of("PRIMARY_KEY_NAME t_pk t_pk t_pkey"), rows(DatabaseComparatorUtil.comparePKColumns(
                primaryKey("t_pk", "id"), primaryKey("t_pkey", "ID"), DBType.POSTGRES, DBType.POSTGRES)));
        // A missing source key gives one existence diff, named after the destination key, with the
        // destination's columns as its value.
        assertEquals(List.of("IS_PK_EXISTS t_pkey null id"), rows(DatabaseComparatorUtil.comparePKColumns(
                null, primaryKey("t_pkey", "id"), DBType.POSTGRES, DBType.POSTGRES)));
        // With no key on either side the result is null rather than an empty list.
        assertNull(DatabaseComparatorUtil.comparePKColumns(null, null, DBType.POSTGRES, DBType.POSTGRES));
    }

    /**
     * Fixes the sixth argument to false and the last to null, so each case varies only the key
     * flag, the two comparability flags and the per-column sizes.
     */
    private static List<String> compareColumns(Column src, Column dest, DBType srcType, DBType destType, boolean pk,
            boolean maxLengthComparable, boolean equivalentType, Map<String, Integer> srcMaxSizes) {
        return rows(DatabaseComparatorUtil.compareColumns(src, dest, srcType, destType, pk, false, maxLengthComparable,
                equivalentType, srcMaxSizes, null));
    }

    @Test
    void columnRules() {
        // The arguments to column are name, type, size, default, nullable and position, as the
        // nullable diff further down shows.
        Column varchar50 = column("name", "varchar", 50, null, true, 2);
        // The diffs come out in the order type, size, position, and "NAME" still matches "name".
        assertEquals(List.of("COLUMN_DATA_TYPE name varchar text", "COLUMN_MAX_SIZE name 50 60", "COLUMN_POSITION name 2 3"),
                compareColumns(varchar50, column("NAME", "text", 60, null, true, 3), DBType.POSTGRES, DBType.POSTGRES, false, true, false, null));
        // an equivalent type and sizes that are not comparable give nothing
        assertEquals(List.of(), compareColumns(varchar50, column("name", "TEXT", 60, null, true, 2), DBType.POSTGRES, DBType.MYSQL, false, false, true, null));
        // a check-constraint size only ever lowers the metadata size
        Column varchar255 = column("name", "varchar", 255, null, true, 2);
        // The map gives 100 for name, which lowers the source size from 255 to 100; that equals
        // the destination, so nothing is reported.
        assertEquals(List.of(), compareColumns(varchar255, column("name", "varchar", 100, null, true, 2), DBType.POSTGRES, DBType.POSTGRES, false, true, false, Map.of("name", 100)));
        // A map size of 300 is above 255 and is not used, so 255 against 100 is still a diff.
        assertEquals(List.of("COLUMN_MAX_SIZE name 255 100"), compareColumns(varchar255, column("name", "varchar", 100, null, true, 2), DBType.POSTGRES, DBType.POSTGRES, false, true, false, Map.of("name", 300)));
        // defaults are compared as typed values, and not at all on key columns
        Column numeric = column("price", "numeric", 10, "'1.50'::numeric", true, 1);
        // '1.50'::numeric and 1.5 are read as the same number, so the PostgreSQL and MySQL
        // defaults match.
        assertEquals(List.of(), compareColumns(numeric, column("price", "DECIMAL", 10, "1.5", true, 1), DBType.POSTGRES, DBType.MYSQL, false, false, true, null));
        // On MSSQL, real at 24 and float at 53 differ in size, but with sizes not comparable and
        // types equivalent nothing is reported.
        assertEquals(List.of(), compareColumns(column("r", "real", 24, "((1.1))", true, 1), column("r", "float", 53, "((1.1))", true, 1), DBType.MSSQL, DBType.MSSQL, false, false, true, null));
        Column withDefault = column("code", "varchar", 5, "'A'::character varying", true, 1);
        Column otherDefault = column("code", "varchar", 5, "'B'::character varying", false, 1);
        // Defaults are shown with the quotes and cast removed, as A and B, and come before the
        // nullable diff.
        assertEquals(List.of("COLUMN_DEFAULT_VALUE code A B", "COLUMN_NULLABLE code true false"),
                compareColumns(withDefault, otherDefault, DBType.POSTGRES, DBType.POSTGRES, false, true, false, null));
        // The same pair with the key flag set gives nothing, so key columns skip the nullable
        // check as well as the default.
        assertEquals(List.of(), compareColumns(withDefault, otherDefault, DBType.POSTGRES, DBType.POSTGRES, true, true, false, null));
        // A missing source column reports false against true, not null against a value.
        assertEquals(List.of("IS_COLUMN_EXISTS code false true"), compareColumns(null, otherDefault, DBType.POSTGRES, DBType.POSTGRES, false, true, false, null));
    }

    @Test
    void foreignKeyRules() throws Exception {
        // The diffs come out in the order delete rule, columns, parent table; the destination's
        // NO_ACTION shows as an empty string, hence the trailing space.
        assertEquals(List.of("FK_DELETE_RULE fk ON DELETE CASCADE ", "FK_COLUMNS fk a a,b", "FK_PARENT_TABLE fk p q"),
                rows(DatabaseComparatorUtil.compareForeignKey(foreignKey("fk", "p", CASCADE, "a", "id"), foreignKey("fk", "q", NO_ACTION, "a", "id", "b", "id2"),
                        DBType.POSTGRES, DBType.POSTGRES, null, null, false)));
        // Names fk/FK and parents p/P match regardless of case; the same pairs in another order
        // give separate local and reference column-order diffs, not a columns diff.
        assertEquals(List.of("FK_LOCAL_COLUMNS_DIFFER fk a,b b,a", "FK_REFERENCE_COLUMNS_DIFFER fk x,y y,x"),
                rows(DatabaseComparatorUtil.compareForeignKey(foreignKey("fk", "p", CASCADE, "a", "x", "b", "y"), foreignKey("FK", "P", CASCADE, "b", "y", "a", "x"),
                        DBType.POSTGRES, DBType.MYSQL, null, null, false)));
        // A missing destination key shows the source's local columns against null.
        assertEquals(List.of("IS_FK_EXISTS fk a,b null"), rows(DatabaseComparatorUtil.compareForeignKey(foreignKey("fk", "p", CASCADE, "a", "x", "b", "y"), null,
                DBType.POSTGRES, DBType.POSTGRES, null, null, false)));
    }

    @Test
    void indexAndUniqueKeyRules() {
        // Index names and column names match regardless of case, so the result is null.
        assertNull(DatabaseComparatorUtil.compareIndex(index("i", "a", "b"), index("I", "A", "B")));
        // Column order counts: a,b against b,a is a diff.
        assertEquals("INDEX_COLUMNS i a,b b,a", row(DatabaseComparatorUtil.compareIndex(index("i", "a", "b"), index("i", "b", "a"))));
        assertEquals("IS_INDEX_EXISTS i null a", row(DatabaseComparatorUtil.compareIndex(null, index("i", "a"))));
        // Unique keys also match column names regardless of case; a missing side shows as null.
        assertNull(DatabaseComparatorUtil.compareUK(uniqueKey("u", "a"), uniqueKey("u", "A")));
        assertEquals("UK_COLUMNS u a a,b", row(DatabaseComparatorUtil.compareUK(uniqueKey("u", "a"), uniqueKey("u", "a", "b"))));
        assertEquals("IS_UNIQUE_KEY_EXISTS u a null", row(DatabaseComparatorUtil.compareUK(uniqueKey("u", "a"), null)));
    }
}
