/*
 * Reads the bundled configuration with a HOCON override applied and checks what the utils derive
 * from it. These are the rules that apply to each table, the excluded tables and patterns, and the
 * included SQL types. They also include the messages the validator and the property and enum
 * lookups give for bad input. The input helper starts every case. The rules helper turns
 * RuleGroupUtil's map into a sorted map of rule names, so whole maps compare with equals.
 */
package com.zoho.dbanalyzer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.dbanalyzer.config.parser.InputReader;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.input.Input;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.progress.ProgressNotifierMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules read from the configuration: rule groups, table sections, data types and validation.
 */
class InputRulesTest {

    /** The bundled db_analyzer.conf with the override on top, as the program reads it. */
    private static Input input(String override) throws Exception {
        // The override text is the second argument, so each test states only the keys it changes.
        return HoconFileUtil.readHoconFile(new InputReader().getDefaultInputContent("db_analyzer.conf"), override, Input.class);
    }

    private static Map<String, List<String>> rules(String override, Set<String> tables) throws Exception {
        Map<String, List<TableRule>> rules = RuleGroupUtil.getRuleInclusionExclusionForTable(input(override).getSchema().getRuleGroup(), tables);
        // A null map passes through as null; otherwise the TreeMap fixes the key order and each
        // TableRule is reduced to its rule name.
        return rules == null ? null : new TreeMap<>(rules.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                entry -> entry.getValue().stream().map(TableRule::getRule).collect(Collectors.toList()))));
    }

    @Test
    void ruleGroupsApplyToIncludedTablesLessExcludedOnes() throws Exception {
        // The bundled groups give orders the four key rules, and the name Orders comes back as
        // orders.
        assertEquals(Map.of("orders", List.of("primarykey", "foreignkey", "uniquekey", "index")), rules("", Set.of("Orders")));
        // The first group has no include and applies to every table. The second includes A and b
        // but excludes a; A matches a regardless of case and the exclude then removes it, so only
        // b gets index.
        assertEquals(Map.of("a", List.of("primarykey"), "b", List.of("primarykey", "index"), "c", List.of("primarykey")),
                rules("schema.rule-group = [{ rules = [primarykey] }, { rules = [index], \"include\" = [A, b], exclude = [a] }]", Set.of("a", "b", "c")));
        // No rule groups, or no tables, give null rather than an empty map.
        assertNull(rules("schema.rule-group = []", Set.of("a")));
        assertNull(rules("", Set.of()));
        List<TableRule> tableRules = List.of(new TableRule("Case-Sensitive"));
        // Rule names match regardless of case, and a null list matches no rule.
        assertTrue(RuleGroupUtil.checkIfRuleToApply(tableRules, "case-sensitive"));
        assertFalse(RuleGroupUtil.checkIfRuleToApply(tableRules, "null-to-empty-mapping"));
        assertFalse(RuleGroupUtil.checkIfRuleToApply(null, "case-sensitive"));
    }

    @Test
    void tableSectionInForceAndItsExcludes() throws Exception {
        Input common = input("common.table { exclude = [audit], exclude-pattern = [\"tmp_.*\"] }, schema.table.exclude = [ignored]");
        // While the common section is in force, the schema section's "ignored" is not returned.
        assertEquals(List.of("audit"), InputTableUtil.getExcludeTables(common, false));
        Set<String> tables = InputTableUtil.getTableNamesToInclude(Set.of("Audit", "TMP_1", "my_tmp_1", "orders"),
                InputTableUtil.getExcludeTables(common, true), InputTableUtil.getExcludeTablePatterns(common, true), null);
        // Audit is dropped by the exclude "audit" and TMP_1 by tmp_.*, both regardless of case.
        // my_tmp_1 stays, so a pattern has to match the whole name. The rest come back lower case
        // and sorted.
        assertEquals(List.of("my_tmp_1", "orders"), List.copyOf(tables));
        // With common-table-input off, true reads the schema section's list; since data.table is
        // null, false gives null for both the list and the patterns.
        Input separate = input("common-table-input = false, schema.table.exclude = [s], data { table = null }");
        assertEquals(List.of("s"), InputTableUtil.getExcludeTables(separate, true));
        assertNull(InputTableUtil.getExcludeTables(separate, false));
        assertNull(InputTableUtil.getExcludeTablePatterns(separate, false));
        // Null excludes and patterns keep every table.
        assertEquals(2, InputTableUtil.getTableNamesToInclude(Set.of("a", "b"), null, null, null).size());
    }

    @Test
    void dataTypesAreReadAsSqlTypes() throws Exception {
        Input input = input("data.datatypes { \"include\" = [integer, VARCHAR], exclude = [BLOB] }");
        // Type names match regardless of case and become java.sql.Types constants, in list order.
        assertEquals(List.of(Types.INTEGER, Types.VARCHAR), InputDataTypeUtil.dataTypesToInclude(input));
        assertEquals(List.of(Types.BLOB), InputDataTypeUtil.dataTypesToExclude(input));
    }

    private static String invalid(String override) {
        // Returns the message so each case can check that it names both the bad value and its key
        // path.
        return assertThrows(IllegalArgumentException.class, () -> InputValidatorUtil.inputValidate(input(override))).getMessage();
    }

    @Test
    void validatorNamesTheFaultyKey() throws Exception {
        // The bundled settings alone pass validation.
        InputValidatorUtil.inputValidate(input(""));
        // case-sensitive is not accepted in a schema rule group, and index is not accepted in a
        // data rule group.
        assertTrue(invalid("schema.rule-group = [{ rules = [primarykey, case-sensitive] }]").contains("\"case-sensitive\" in schema.rule-group"));
        assertTrue(invalid("data.rule-group = [{ rules = [index] }]").contains("\"index\" in data.rule-group"));
        assertTrue(invalid("data.datatypes.exclude = [BYTES]").contains("\"BYTES\" in data.datatypes.exclude"));
        // A pattern that does not compile as a regular expression is rejected.
        assertTrue(invalid("common.table.exclude-pattern = [\"tmp_(\"]").contains("\"tmp_(\" in common.table.exclude-pattern"));
        // Negative numbers are rejected for float-precision and timestamp-diff-in-seconds.
        assertTrue(invalid("data.float-precision = -1").contains("data.float-precision"));
        assertTrue(invalid("data.timestamp-diff-in-seconds = -1").contains("data.timestamp-diff-in-seconds"));
    }

    @Test
    void connectionPropertiesAndNamedValuesAreChecked(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("db.properties");
        Files.writeString(file, "jdbcUrl=jdbc:postgresql://127.0.0.1:5432/x\nusername=postgres\n");
        // A URL that fits the database type is accepted even without a password line.
        assertEquals("postgres", PropertyFileUtil.validateAndReadDBProperties(DBType.POSTGRES, file.toString()).getProperty("username"));
        // A PostgreSQL URL given for MySQL fails with a message naming the expected jdbc:mysql:
        // prefix.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> PropertyFileUtil.validateAndReadDBProperties(DBType.MYSQL, file.toString()))
                .getMessage().contains("jdbc:mysql:"));
        // A null path raises the same exception type.
        assertThrows(IllegalArgumentException.class, () -> PropertyFileUtil.validateAndReadDBProperties(DBType.POSTGRES, null));
        Files.writeString(file, "username=postgres\n");
        // A file without jdbcUrl fails with a message naming that key.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> PropertyFileUtil.validateAndReadDBProperties(DBType.POSTGRES, file.toString()))
                .getMessage().contains("jdbcUrl"));

        // Type names match regardless of case, and an unknown name fails with a message listing
        // the accepted ones, POSTGRES among them.
        assertEquals(DBType.MSSQL, DBType.getDBType("MsSql"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> DBType.getDBType("oracle")).getMessage().contains("POSTGRES"));
        // A null mode gives PROGRESS, names match regardless of case, and an unknown name is
        // rejected.
        assertEquals(ProgressNotifierMode.PROGRESS, ProgressNotifierMode.getProgressNotifierMode(null));
        assertEquals(ProgressNotifierMode.VERBOSE, ProgressNotifierMode.getProgressNotifierMode("Verbose"));
        assertThrows(IllegalArgumentException.class, () -> ProgressNotifierMode.getProgressNotifierMode("quiet"));
    }
}
