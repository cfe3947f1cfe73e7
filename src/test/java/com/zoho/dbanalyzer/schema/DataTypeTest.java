/*
 * Checks DataType's per-database DefaultValueTransformer in its two steps. First it reduces the
 * raw default text from metadata to a plain value. Then it turns that value into a Java object
 * chosen by column type, so defaults from different databases can be compared with equals.
 */
package com.zoho.dbanalyzer.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zoho.dbanalyzer.model.DBType;

import org.junit.jupiter.api.Test;

class DataTypeTest {

    @Test
    void defaultIsReadFromEachDatabasesMetadataText() {
        DataType.DefaultValueTransformer postgres = DataType.getInstance(DBType.POSTGRES);
        // PostgreSQL drops the quotes and the ::type suffix.
        assertEquals("a", postgres.getDefaultValueFromMetaDataString("'a'::character varying", "VARCHAR"));
        // A doubled quote inside the literal becomes a single one.
        assertEquals("it's", postgres.getDefaultValueFromMetaDataString("'it''s'::text", "TEXT"));
        assertEquals("2024-01-01 00:00:00", postgres.getDefaultValueFromMetaDataString("'2024-01-01 00:00:00'::timestamp without time zone", "TIMESTAMP"));
        // NULL with a cast means no default and gives null.
        assertNull(postgres.getDefaultValueFromMetaDataString("NULL::character varying", "VARCHAR"));
        assertEquals("abc", DataType.getInstance(DBType.MYSQL).getDefaultValueFromMetaDataString("'abc'", "VARCHAR"));
        assertNull(DataType.getInstance(DBType.MYSQL).getDefaultValueFromMetaDataString("NULL", "VARCHAR"));
        DataType.DefaultValueTransformer mssql = DataType.getInstance(DBType.MSSQL);
        // MSSQL's wrapping parentheses are removed: two levels around a number, one around a
        // string.
        assertEquals("0", mssql.getDefaultValueFromMetaDataString("((0))", "INT"));
        assertEquals("x", mssql.getDefaultValueFromMetaDataString("('x')", "VARCHAR"));
        assertNull(mssql.getDefaultValueFromMetaDataString(null, "INT"));
    }

    @Test
    void defaultIsTypedByTheColumnType() {
        DataType.DefaultValueTransformer postgres = DataType.getInstance(DBType.POSTGRES);
        // Integer types, signed or unsigned, give a Long.
        assertEquals(5L, postgres.getDefaultValue("INT4", "5"));
        assertEquals(5L, DataType.getInstance(DBType.MYSQL).getDefaultValue("BIGINT UNSIGNED", "5"));
        // NUMERIC 1.50 and DECIMAL 1.5 come out equal, so trailing zeros of the scale do not
        // count.
        assertEquals(postgres.getDefaultValue("NUMERIC", "1.50"), DataType.getInstance(DBType.MYSQL).getDefaultValue("DECIMAL", "1.5"));
        // REAL gives a Float on MSSQL but a Double on PostgreSQL.
        assertEquals(1.5f, DataType.getInstance(DBType.MSSQL).getDefaultValue("REAL", "1.5"));
        assertEquals(1.5d, postgres.getDefaultValue("REAL", "1.5"));
        assertEquals(true, postgres.getDefaultValue("BOOL", "true"));
        // MSSQL BIT 0 is false.
        assertEquals(false, DataType.getInstance(DBType.MSSQL).getDefaultValue("BIT", "0"));
        // Text that does not parse as the type, such as a sequence call, is kept as a string.
        assertEquals("nextval(t_id_seq)", postgres.getDefaultValue("INT4", "nextval(t_id_seq)"));
        // VARCHAR keeps the leading zero.
        assertEquals("01", postgres.getDefaultValue("VARCHAR", "01"));
        assertNull(postgres.getDefaultValue("INT4", null));
    }
}
