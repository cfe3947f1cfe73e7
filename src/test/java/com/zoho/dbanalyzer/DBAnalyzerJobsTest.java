/*
 * End-to-end tests that create real Postgres and MariaDB databases through TestDatabases. They run
 * the analyzer either through DBAnalyzer.main or through DBPrePopulate.compare in serialize mode,
 * then check the schema and data differences reported. The two shared databases made once in
 * createDatabases differ in tables, columns, keys and row values, so each expected row can be
 * traced back to those statements. Override files written with conf change table selection, rules,
 * type equivalences and handlers. A second conf call in a test replaces the file for the runs
 * after it.
 */
package com.zoho.dbanalyzer;

import static com.zoho.dbanalyzer.TestDatabases.conf;
import static com.zoho.dbanalyzer.TestDatabases.config;
import static com.zoho.dbanalyzer.TestDatabases.diffFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.config.DBPrePopulate;
import com.zoho.dbanalyzer.database.DBSpecificHandler;
import com.zoho.dbanalyzer.io.DiffStore;
import com.zoho.dbanalyzer.model.DBType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per job, each a run of the program on the databases made here.
 */
class DBAnalyzerJobsTest {

    @TempDir
    static Path propertiesDir;

    /**
     * Connection parameters of the shared source database as returned by TestDatabases.postgres;
     * main passes this as --source-params.
     */
    static String source;
    /**
     * Same for the destination database, passed as --dest-params.
     */
    static String destination;

    @BeforeAll
    static void createDatabases() throws Exception {
        // Source side: customer has note, a unique key on email and email default 'x'; orders
        // references customer with ON DELETE CASCADE and has an index on total; only_src exists
        // only here; pkdiff's key is (a).
        source = TestDatabases.postgres(propertiesDir, "dba_test_src",
                "CREATE TABLE customer(id int PRIMARY KEY, name varchar(50) NOT NULL, email varchar(100) DEFAULT 'x', age int, amount numeric(10,3), created timestamp, note text)",
                "ALTER TABLE customer ADD CONSTRAINT customer_email_uk UNIQUE(email)",
                "CREATE TABLE orders(id int PRIMARY KEY, customer_id int, total numeric(10,2), CONSTRAINT orders_customer_fk FOREIGN KEY (customer_id) REFERENCES customer(id) ON DELETE CASCADE)",
                "CREATE INDEX orders_total_idx ON orders(total)",
                "CREATE TABLE only_src(id int PRIMARY KEY)",
                "CREATE TABLE pkdiff(a int, b int, PRIMARY KEY (a))",
                "INSERT INTO customer VALUES (1, 'Ann', 'a@x', 30, 1.5, '2024-01-01 10:00:00', 'n'), (2, 'Bob', 'b@x', 40, 2.001, '2024-01-01 10:00:00', 'n'),"
                        + " (3, 'Cid', 'c@x', 50, 3, '2024-01-01 10:00:00', 'n'), (5, ' Eve', null, 20, 5, null, 'n'), (9, 'Ida', 'i@x', 9, 9, null, 'n'), (10, 'Jo', 'j@x', 10, 10, null, 'n')",
                "INSERT INTO pkdiff VALUES (1, 1)");
        // Destination side: customer drops note, adds extra, puts email before name, widens name
        // to 60 and makes it nullable, and turns age into bigint. orders points at parent2 without
        // ON DELETE, and pkdiff's key is (a, b). Rows: id 2 differs in name, in amount by 0.001
        // and in created by 5 seconds; id 3 exists only in source and id 4 only here. Id 5 has ''
        // for the null email and a lower-case name without the leading space. Ids 1, 9 and 10
        // match.
        destination = TestDatabases.postgres(propertiesDir, "dba_test_dst",
                "CREATE TABLE customer(id int PRIMARY KEY, email varchar(100) DEFAULT 'y', name varchar(60), age bigint, amount numeric(10,3), created timestamp, extra int)",
                "CREATE TABLE parent2(id int PRIMARY KEY)",
                "CREATE TABLE orders(id int PRIMARY KEY, customer_id int, total numeric(10,2), CONSTRAINT orders_customer_fk FOREIGN KEY (customer_id) REFERENCES parent2(id))",
                "CREATE TABLE pkdiff(a int, b int, PRIMARY KEY (a, b))",
                "INSERT INTO customer VALUES (1, 'a@x', 'Ann', 30, 1.5, '2024-01-01 10:00:00', null), (2, 'b@x', 'Bobby', 40, 2.002, '2024-01-01 10:00:05', null),"
                        + " (4, 'd@x', 'Dan', 60, 4, null, null), (5, '', 'eve', 20, 5, null, null), (9, 'i@x', 'Ida', 9, 9, null, null), (10, 'j@x', 'Jo', 10, 10, null, null)",
                "INSERT INTO pkdiff VALUES (1, 1)");
    }

    /** The file's rows, each trimmed with its runs of spaces folded into one. */
    private static List<String> rows(String content) {
        // Folding the spaces lets expected strings use single spaces whatever padding the writer
        // puts between fields.
        return Arrays.stream(content.split("\n")).map(row -> row.trim().replaceAll(" +", " ")).collect(Collectors.toList());
    }

    /**
     * Runs DBAnalyzer.main on the two shared databases with output under baseDir, appending the
     * test's options after the fixed ones.
     */
    private static void main(Path baseDir, String... options) {
        String[] args = { "--source-db", "postgres", "--source-params", source, "--dest-db", "postgres", "--dest-params", destination,
                "--base-dir", baseDir.toString() };
        // copyOf pads with nulls up to the full length and arraycopy then fills the tail; 10 fixed
        // arguments plus 2 options give 12.
        String[] all = Arrays.copyOf(args, args.length + options.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        DBAnalyzer.main(all);
    }

    /**
     * Calls the library entry point with the serialize output and casts the result to DiffStore,
     * which the tests read instead of files.
     */
    private static DiffStore serialize(Path baseDir, String srcType, String src, String destType, String dest) throws Exception {
        return (DiffStore) new DBPrePopulate().compare(config(baseDir, srcType, src, destType, dest, null, "serialize", null));
    }

    /**
     * One line per schema diff: table, diff type, name, source value, destination value. This is
     * the same shape as the file rows.
     */
    private static List<String> schemaRows(DiffStore store) {
        return store.getSchemaDiffs().stream().map(diff -> diff.getTable() + " " + diff.getDiffType() + " " + diff.getName()
                + " " + diff.getSource() + " " + diff.getDestination()).collect(Collectors.toList());
    }

    /**
     * Values are left out, so these rows are shorter than file rows, for example customer
     * VALUE_NOT_EQUAL 2 name.
     */
    private static List<String> dataRows(DiffStore store) {
        return store.getDataDiffs().stream().map(diff -> diff.getTable() + " " + diff.getDiffType() + " " + diff.getPrimaryKey()
                + " " + diff.getColumn()).collect(Collectors.toList());
    }

    @Test
    void schemaCompareWritesEachKindOfDifference(@TempDir Path baseDir) throws Exception {
        // Schema-only run. age is int4 against int8 because int and bigint appear under their
        // Postgres type names. name moves from position 2 to 3 because email comes before it in
        // the destination.
        main(baseDir, "--compare", "schema");
        List<String> rows = rows(diffFile(baseDir.resolve("diff"), "schemadiff-"));
        for (String expected : new String[] { "only_src IS_TABLE_EXISTS only_src true false", "parent2 IS_TABLE_EXISTS parent2 false true",
                "customer COLUMN_DATA_TYPE age int4 int8", "customer COLUMN_MAX_SIZE name 50 60", "customer COLUMN_NULLABLE name false true",
                "customer COLUMN_POSITION name 2 3", "customer COLUMN_DEFAULT_VALUE email x y", "customer IS_COLUMN_EXISTS note true false",
                "customer IS_COLUMN_EXISTS extra false true", "customer IS_UNIQUE_KEY_EXISTS customer_email_uk email null",
                "orders FK_DELETE_RULE orders_customer_fk ON DELETE CASCADE", "orders FK_PARENT_TABLE orders_customer_fk customer parent2",
                "orders IS_INDEX_EXISTS orders_total_idx total null", "pkdiff PRIMARY_KEY_COLUMNS pkdiff_pkey a a,b" }) {
            assertTrue(rows.contains(expected), expected + " in " + rows);
        }
        // --compare schema must leave no datadiff file at all.
        assertFalse(Files.list(baseDir.resolve("diff")).anyMatch(path -> path.getFileName().toString().startsWith("datadiff-")));
    }

    @Test
    void dataCompareWalksRowsByPrimaryKey(@TempDir Path baseDir) throws Exception {
        // With no options the run covers schema and data; the data file is checked here and a
        // schema file must exist too.
        main(baseDir);
        List<String> rows = rows(diffFile(baseDir.resolve("diff"), "datadiff-"));
        // Only the rows after the first two lines are compared.
        List<String> diffs = rows.subList(2, rows.size());
        // Tables on one side only, and pkdiff whose key columns differ, each give one row with
        // null key and column.
        assertEquals(List.of("only_src TABLE_NOT_PRESENT_IN_DESTINATION null null null null", "parent2 TABLE_NOT_PRESENT_IN_SOURCE null null null null",
                "pkdiff PRIMARY_KEYS_DIFFERENT null null null null"), diffs.stream().filter(row -> !row.startsWith("customer")).sorted().collect(Collectors.toList()));
        // Traced from the inserts: id 2 gives amount, created and name rows, and id 3 and id 4 are
        // present on one side only. Id 5's email is null against '', so after trimming the row
        // ends in a single null. Its name row comes from the leading space and the case.
        assertEquals(List.of("customer VALUE_NOT_EQUAL 2 amount 2.00100 2.00200", "customer VALUE_NOT_EQUAL 2 created 2024-01-01 10:00:00 2024-01-01 10:00:05",
                "customer VALUE_NOT_EQUAL 2 name Bob Bobby", "customer VALUE_NOT_EQUAL 5 email null", "customer VALUE_NOT_EQUAL 5 name Eve eve",
                "customer VALUE_NOT_PRESENT_IN_DESTINATION 3 null null null", "customer VALUE_NOT_PRESENT_IN_SOURCE 4 null null null"),
                diffs.stream().filter(row -> row.startsWith("customer")).sorted().collect(Collectors.toList()));
        // findFirst().get() throws NoSuchElementException when no schemadiff file was written, so
        // that case fails here as well.
        assertTrue(Files.exists(Files.list(baseDir.resolve("diff")).filter(path -> path.toString().contains("schemadiff-")).findFirst().get()));

        // Keys equal in value but not in text match; keys that a double cannot tell apart do not.
        String keysSource = TestDatabases.postgres(propertiesDir, "dba_test_keys_src",
                "CREATE TABLE k(id numeric PRIMARY KEY, v text)", "INSERT INTO k VALUES (1.0, 'a'), (9007199254740993, 'a')");
        String keysDestination = TestDatabases.postgres(propertiesDir, "dba_test_keys_dst",
                "CREATE TABLE k(id numeric PRIMARY KEY, v text)", "INSERT INTO k VALUES (1.00, 'b'), (9007199254740992, 'a')");
        // 1.0 and 1.00 pair as one key and report the v difference under the source text 1.0.
        // 9007199254740993 and 9007199254740992 are 2^53+1 and 2^53, which a double rounds to the
        // same value. Yet each is expected as a row present on one side only.
        assertEquals(List.of("k VALUE_NOT_EQUAL 1.0 v", "k VALUE_NOT_PRESENT_IN_DESTINATION 9007199254740993 null",
                "k VALUE_NOT_PRESENT_IN_SOURCE 9007199254740992 null"),
                dataRows(serialize(baseDir.resolve("keys"), "postgres", keysSource, "postgres", keysDestination)).stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void eachFormatAndExtensionWritesItsFiles(@TempDir Path baseDir) throws Exception {
        // Default format with json extension: each diff file is one JSON array. The 10 data diffs
        // are the 3 table-level and 7 customer rows of the text run.
        main(baseDir.resolve("default-json"), "--format", "default", "--extension", "json");
        JsonArray schemaDiffs = JsonParser.parseString(diffFile(baseDir.resolve("default-json/diff"), "schemadiff-")).getAsJsonArray();
        // The substring fixes the field order name, diffType, source, destination, table in each
        // serialized diff.
        assertTrue(schemaDiffs.toString().contains("{\"name\":\"age\",\"diffType\":\"COLUMN_DATA_TYPE\",\"source\":\"int4\",\"destination\":\"int8\",\"table\":\"customer\""));
        assertEquals(10, JsonParser.parseString(diffFile(baseDir.resolve("default-json/diff"), "datadiff-")).getAsJsonArray().size());

        for (String extension : new String[] { "txt", "json" }) {
            Path tableDir = baseDir.resolve("table-" + extension);
            // Table format writes one zip named diff-<8 digits>-<6 digits>.zip, with an entry per
            // table and kind such as customer.schema and customer.data.
            main(tableDir, "--format", "table", "--extension", extension);
            try (Stream<Path> files = Files.list(tableDir.resolve("diff"));
                    ZipFile zip = new ZipFile(files.findFirst().get().toFile())) {
                assertTrue(zip.getName().matches(".*diff-\\d{8}-\\d{6}\\.zip"), zip.getName());
                for (String entry : new String[] { "customer.schema", "customer.data", "only_src.schema", "orders.schema", "pkdiff.data" }) {
                    assertTrue(zip.getEntry(entry) != null, entry + " in " + zip.getName());
                }
                String customerData = new String(zip.getInputStream(zip.getEntry("customer.data")).readAllBytes());
                // The json variant must carry the destValue field holding id 2's destination name;
                // txt only has to contain that name.
                assertTrue(extension.equals("json") ? customerData.contains("\"destValue\":\"Bobby\"") : customerData.contains("Bobby"), customerData);
            }
        }

        main(baseDir.resolve("summary-txt"), "--format", "summary");
        List<String> summary = rows(diffFile(baseDir.resolve("summary-txt/diff"), "diff-summary-"));
        // Read in the JSON field order below: customer has 8 column diffs (the 7 of the schema
        // test plus email's position 3 against 2), 1 unique-key diff and 7 value diffs.
        assertTrue(summary.contains("customer 8 0 0 1 0 0 7"), summary.toString());
        assertTrue(summary.contains("Tables missing in source = [parent2]") && summary.contains("Tables missing in Destination = [only_src]"), summary.toString());

        main(baseDir.resolve("summary-json"), "--format", "summary", "--extension", "json");
        // The summary JSON is an array whose first object carries the table lists and the
        // per-table counts.
        JsonObject summaryJson = JsonParser.parseString(diffFile(baseDir.resolve("summary-json/diff"), "diff-summary-")).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("[\"parent2\"]", summaryJson.get("tablesNotInSource").toString());
        // pkdiff counts one key difference in the schema and one in the data, matching its
        // PRIMARY_KEY_COLUMNS and PRIMARY_KEYS_DIFFERENT rows.
        assertTrue(summaryJson.get("tableDiff").toString().contains("{\"tableName\":\"pkdiff\",\"columnDiff\":0,\"pkDiff\":1,\"indexDiff\":0,\"uniqueKeyDiff\":0,\"foreignKeyDiff\":0,\"pkValueDiff\":1,\"valueDiff\":0}"));
    }

    @Test
    void libraryCallReturnsDiffStoreHoldingEveryDiff(@TempDir Path baseDir) throws Exception {
        DiffStore store = serialize(baseDir, "postgres", source, "postgres", destination);
        assertTrue(schemaRows(store).contains("customer COLUMN_MAX_SIZE name 50 60"), schemaRows(store).toString());
        assertTrue(dataRows(store).contains("customer VALUE_NOT_EQUAL 2 name"), dataRows(store).toString());
        // The serialize path returns diffs in memory and writes no diff directory under baseDir.
        assertFalse(Files.exists(baseDir.resolve("diff")));
    }

    @Test
    void overrideFileWithCommonTableSection(@TempDir Path baseDir) throws Exception {
        // Common section in force. orders is excluded by name, only_src by only_.*, and parent2 by
        // PARENT\\d; escaped twice in this text, that reaches the regex as PARENT\d and matches
        // ignoring case. customer's age is dropped. No rule group lists uniquekey, and index
        // excludes customer.
        conf(baseDir, "db_analyzer.conf", "diff-file-path = \"" + baseDir.resolve("out") + "\"\n"
                + "common { worker-pool-size = 3, table { exclude = [orders], exclude-pattern = [\"only_.*\", \"PARENT\\\\d\"],"
                + " \"include\" = [{ name = customer, columns { exclude = [age] } }] } }\n"
                + "schema.rule-group = [{ rules = [primarykey] }, { rules = [index], exclude = [customer] }]\n"
                + "data { rule-group = [{ rules = [case-sensitive, ignore-leading-trailing-spaces, null-to-empty-mapping], \"include\" = [CUSTOMER] }],"
                + " float-precision = 2, timestamp-diff-in-seconds = 5 }\n");
        // Output goes to diff-file-path out rather than baseDir/diff, as the assertions after it
        // check.
        main(baseDir, "--format", "default");
        // worker-pool-size from the common section becomes the static pool size.
        assertEquals(3, DBAnalyzerConfig.getWorkerPoolSize());
        assertFalse(Files.exists(baseDir.resolve("diff")));
        List<String> schema = rows(diffFile(baseDir.resolve("out"), "schemadiff-"));
        // Compared with the schema-only run, age's type row and the unique-key row are gone, and
        // orders and the single-side tables are filtered out.
        assertEquals(List.of("customer COLUMN_DEFAULT_VALUE email x y", "customer COLUMN_MAX_SIZE name 50 60", "customer COLUMN_NULLABLE name false true",
                "customer COLUMN_POSITION email 3 2", "customer COLUMN_POSITION name 2 3", "customer IS_COLUMN_EXISTS extra false true",
                "customer IS_COLUMN_EXISTS note true false", "pkdiff PRIMARY_KEY_COLUMNS pkdiff_pkey a a,b"),
                schema.subList(2, schema.size()).stream().sorted().collect(Collectors.toList()));
        List<String> data = rows(diffFile(baseDir.resolve("out"), "datadiff-"));
        // For customer, 2.001 and 2.002 both round to 2.00 under float-precision 2, and the
        // 5-second gap in created is within timestamp-diff-in-seconds 5, so only id 2's name row
        // stays. Id 5 gives nothing under the three data rules. note and extra now show as
        // COLUMN_NOT_PRESENT rows.
        assertEquals(List.of("customer COLUMN_NOT_PRESENT_IN_DESTINATION null null null null", "customer COLUMN_NOT_PRESENT_IN_SOURCE null null null null",
                "customer VALUE_NOT_EQUAL 2 name Bob Bobby", "customer VALUE_NOT_PRESENT_IN_DESTINATION 3 null null null",
                "customer VALUE_NOT_PRESENT_IN_SOURCE 4 null null null", "pkdiff PRIMARY_KEYS_DIFFERENT null null null null"),
                data.subList(2, data.size()).stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void overrideFileWithSeparateSchemaAndDataSections(@TempDir Path baseDir) throws Exception {
        // Schema excludes customer and orders through the ${excluded} substitution. Data drops
        // only_src, parent2 and pkdiff by whole-name patterns and keeps name, created and amount
        // of customer. Include TIMESTAMP and VARCHAR less VARCHAR leaves created as the only
        // column compared, hence the single VALUE_NOT_EQUAL row for id 2.
        conf(baseDir, "db_analyzer.conf", "common-table-input = false\n"
                + "excluded = [customer, orders]\nschema.table.exclude = ${excluded}\n"
                + "data { table { exclude-pattern = [\"only_.*\", parent2, pkdiff], \"include\" = [{ name = customer, columns { \"include\" = [name, created, amount] } }] },"
                + " datatypes { \"include\" = [TIMESTAMP, VARCHAR], exclude = [VARCHAR] } }\n");
        DiffStore store = serialize(baseDir, "postgres", source, "postgres", destination);
        // Only the table-existence rows and pkdiff's key row remain once customer and orders are
        // excluded.
        assertEquals(List.of("only_src IS_TABLE_EXISTS only_src true false", "parent2 IS_TABLE_EXISTS parent2 false true",
                "pkdiff PRIMARY_KEY_COLUMNS pkdiff_pkey a a,b"), schemaRows(store).stream().sorted().collect(Collectors.toList()));
        assertEquals(List.of("customer VALUE_NOT_EQUAL 2 created", "customer VALUE_NOT_PRESENT_IN_DESTINATION 3 null",
                "customer VALUE_NOT_PRESENT_IN_SOURCE 4 null"), dataRows(store).stream().sorted().collect(Collectors.toList()));

        // With no data exclude list, tables excluded from the schema comparison are still compared for data.
        conf(baseDir, "db_analyzer.conf", "common-table-input = false\nschema.table.exclude = [customer]\ndata.table.exclude = null\n");
        // The conf call above replaced the whole file, so no column list limits customer now and
        // its name row returns.
        assertTrue(dataRows(serialize(baseDir, "postgres", source, "postgres", destination)).contains("customer VALUE_NOT_EQUAL 2 name"));
    }

    @Test
    void unknownRuleOrMissingPropertiesFileStopsTheRun(@TempDir Path baseDir) throws Exception {
        // trim-all is not a data rule, so building the config fails with a message naming the rule
        // and data.rule-group.
        conf(baseDir, "db_analyzer.conf", "data.rule-group = [{ rules = [trim-all] }]");
        IllegalArgumentException unknownRule = assertThrows(IllegalArgumentException.class,
                () -> config(baseDir, "postgres", source, "postgres", destination, null, null, null));
        assertTrue(unknownRule.getMessage().contains("trim-all") && unknownRule.getMessage().contains("data.rule-group"), unknownRule.getMessage());
        String missing = baseDir.resolve("missing.properties").toString();
        IllegalArgumentException missingFile = assertThrows(IllegalArgumentException.class,
                () -> config(baseDir.resolve("other"), "postgres", source, "postgres", missing, null, null, null));
        assertTrue(missingFile.getMessage().contains(missing), missingFile.getMessage());
    }

    @Test
    void crossDatabaseCompareUsesTypeEquivalencesAndDefaults(@TempDir Path baseDir) throws Exception {
        // MariaDB table Customer with MySQL types int, decimal and datetime, against Postgres int,
        // numeric, timestamp and bigint. The defaults 1.50 and 1.5 compare equal once both parse
        // as the Double 1.5.
        String mariadb = TestDatabases.mariadb(propertiesDir, "dba_test_my",
                "CREATE TABLE Customer(id int PRIMARY KEY, name varchar(50), qty int DEFAULT 1, price decimal(10,2) DEFAULT 1.50, created datetime, big int)",
                "INSERT INTO Customer VALUES (1, 'Ann', 1, 1.50, '2024-01-01 10:00:00', 1), (2, 'Bob', 2, 2.00, '2024-01-01 10:00:00', 2)");
        String postgres = TestDatabases.postgres(propertiesDir, "dba_test_pg",
                "CREATE TABLE customer(id int PRIMARY KEY, name varchar(50), qty int DEFAULT 1, price numeric(10,2) DEFAULT 1.5, created timestamp, big bigint)",
                "INSERT INTO customer VALUES (1, 'Ann', 1, 1.5, '2024-01-01 10:00:00', 1), (2, 'Bobby', 2, 2, '2024-01-01 10:00:00', 2)");
        DiffStore store = serialize(baseDir, "mysql", mariadb, "postgres", postgres);
        // Only big differs in type, INT against int8, and the row keeps the source spelling
        // Customer.
        assertEquals(List.of("Customer COLUMN_DATA_TYPE big INT int8"), schemaRows(store));
        assertEquals(List.of("Customer VALUE_NOT_EQUAL 2 name"), dataRows(store));

        // Lets the MySQL INT match INT4 or INT8 on Postgres, removing the type row for big.
        conf(baseDir, "compare_dt.conf", "mysql.postgres.INT = [INT4, INT8]");
        // The lower-case customer still matches the source table Customer. Excluding name removes
        // id 2's only data row.
        conf(baseDir, "db_analyzer.conf", "common.table.\"include\" = [{ name = customer, columns { exclude = [name] } }]");
        store = serialize(baseDir, "mysql", mariadb, "postgres", postgres);
        assertEquals(List.of(), schemaRows(store));
        assertEquals(List.of(), dataRows(store));
    }

    @Test
    void consoleModes(@TempDir Path baseDir) throws Exception {
        // System.out is swapped for in-memory streams and restored in finally, so a failing run
        // cannot leave the console redirected.
        PrintStream console = System.out;
        ByteArrayOutputStream verbose = new ByteArrayOutputStream();
        ByteArrayOutputStream progress = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(verbose, true));
            main(baseDir.resolve("verbose"), "--console-mode", "verbose");
            System.setOut(new PrintStream(progress, true));
            main(baseDir.resolve("progress"));
        } finally {
            System.setOut(console);
        }
        // Verbose prints the completion messages and no Compared lines; the default mode prints
        // the Compared lines and none of those messages.
        assertTrue(verbose.toString().contains("Schema Comparison completed for table customer\n"), verbose.toString());
        assertTrue(verbose.toString().contains("Data Comparison completed for table pkdiff\n"), verbose.toString());
        assertFalse(verbose.toString().contains("Compared "), verbose.toString());
        List<String> progressLines = rows(progress.toString()).stream().filter(line -> line.startsWith("Compared ")).collect(Collectors.toList());
        assertEquals(6, progressLines.size(), progress.toString());
        // The counter rises by one per reported table, so the sixth line carries 6.
        assertTrue(progressLines.get(5).startsWith("Compared 6 table(s)"), progressLines.toString());
        assertFalse(progress.toString().contains("completed for table"), progress.toString());
    }

    /** Records the databases it is called with. */
    public static class RecordingHandler implements DBSpecificHandler {
        /**
         * Static and never cleared, so every call made in this JVM collects here; the assertion
         * expects exactly the two calls of one run.
         */
        static final List<String> CALLS = new java.util.ArrayList<>();

        @Override
        public void handleDBSpecificChanges(DBType dbType, Connection connection, DataBase db) {
            // Stores the DB type and the model's table names, for example POSTGRES [customer,
            // only_src, orders, pkdiff].
            CALLS.add(dbType + " " + db.tableNames());
        }
    }

    @Test
    void dbSpecificHandlerIsLoadedByNameAndCalledForEachDatabase(@TempDir Path baseDir) throws Exception {
        // A handler named by class in the common section is loaded and the comparison still
        // produces schema diffs.
        conf(baseDir, "db_analyzer.conf", "common.db-specific-handler = com.zoho.dbanalyzer.database.PostgresDBSpecificHandlerImpl");
        assertFalse(serialize(baseDir, "postgres", source, "postgres", destination).getSchemaDiffs().isEmpty());

        conf(baseDir, "db_analyzer.conf", "common.db-specific-handler = \"" + RecordingHandler.class.getName() + "\"");
        serialize(baseDir, "postgres", source, "postgres", destination);
        // Source is expected first, then destination, each with its table names in alphabetical
        // order.
        assertEquals(List.of("POSTGRES [customer, only_src, orders, pkdiff]", "POSTGRES [customer, orders, parent2, pkdiff]"), RecordingHandler.CALLS);

        conf(baseDir, "db_analyzer.conf", "common.db-specific-handler = com.zoho.dbanalyzer.database.NoSuchHandler");
        // An unknown handler class must surface as a ClassNotFoundException itself, and its
        // message must name the class.
        Exception failure = assertThrows(Exception.class, () -> serialize(baseDir, "postgres", source, "postgres", destination));
        assertInstanceOf(ClassNotFoundException.class, failure);
        assertTrue(failure.getMessage().contains("NoSuchHandler"));
    }
}
