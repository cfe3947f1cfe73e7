/*
 * Compares the rows of the tables present on both sides by submitting one task per table to a
 * DataExecutorPool and then waiting for every task. Each task checks that the primary keys agree
 * and picks the columns to compare, filtered by the configured SQL type codes. It then reads both
 * tables ordered by the source key columns and hands the two result sets to DataCompareHandler.
 * All tasks share the DiffWriter and the progress notifier of the DBComparatorObject, so these are
 * called from several threads at once.
 */
package com.zoho.dbanalyzer.compare.data.database;

import com.zoho.database.model.PrimaryKey;
import com.zoho.database.model.Table;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.data.utils.DataCompareHandler;
import com.zoho.dbanalyzer.data.utils.DatabaseUtil;
import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.pool.DataExecutorPool;
import com.zoho.dbanalyzer.progress.ProgressNotifier;
import com.zoho.dbanalyzer.progress.ProgressNotifierMode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Compares the rows of each requested table on the worker pool, one task per table, reporting
 * progress after each.
 */
public class DatabaseDataComparator {
    private static final Logger LOGGER = Logger.getLogger(DatabaseDataComparator.class.getName());
    private final ProgressNotifier notifier;

    private final DBComparatorObject comparatorObj;
    /**
     * Passed on to DatabaseUtil.findColumnsToCompare to choose each table's columns.
     */
    private final Map<String, Set<String>> tableVsColumns;
    /**
     * Keyed by lower-cased table name; the whole map may be null.
     */
    private final Map<String, List<TableRule>> rulesToApply;
    /**
     * Each name gets exactly one worker task.
     */
    private final Set<String> tableNames;

    public DatabaseDataComparator(DBComparatorObject comparatorObj, final Map<String, Set<String>> tableVsColumns, final Map<String, List<TableRule>> rulesToApply, Set<String> tableNames) {
        this.comparatorObj = comparatorObj;
        this.notifier = comparatorObj.getConfigObj().getProgressNotifier();
        this.tableVsColumns = tableVsColumns;
        this.rulesToApply = rulesToApply;
        this.tableNames = tableNames;
    }

    /**
     * Waits for every table and rethrows the first failure.
     */
    public void compareData() throws Exception {
        LOGGER.info("Table level data comparison started...");
        List<Future<Boolean>> results = new ArrayList<>();
        // Leaving this block, normally or by a rethrown failure, closes the pool; after a failure,
        // later futures are no longer awaited.
        try (DataExecutorPool pool = new DataExecutorPool(DBAnalyzerConfig.getWorkerPoolSize())) {
            for (final String tableName : tableNames) {
                LOGGER.log(Level.INFO, "Submitting table name [{0}] for data validating.", tableName);
                results.add(pool.submitTaskForWorker(() -> compareTable(tableName)));
            }
            for (Future<Boolean> result : results) {
                try {
                    // Futures are awaited in submission order, so the exception rethrown comes
                    // from the earliest submitted table that failed, which need not be the first
                    // to fail in time.
                    result.get();
                } catch (ExecutionException e) {
                    // Unwraps the task's own exception, such as an SQLException, for the caller; a
                    // cause that is not an Exception leaves the ExecutionException itself to be
                    // thrown.
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        LOGGER.info("Data Comparison completed successfully...");
        notifier.printMessage(ProgressNotifierMode.VERBOSE, "Data Comparison completed successfully...");
    }

    /**
     * Returns true once the table is done, and any exception becomes the Future's failure. A key
     * mismatch writes one table-level diff and skips the row comparison, but progress is still
     * reported.
     */
    private boolean compareTable(String tableName) throws SQLException {
        Table srcTable = comparatorObj.getSourceDatabase().table(tableName);
        Table destTable = comparatorObj.getDestinationDatabase().table(tableName);
        PrimaryKey srcPk = srcTable.primaryKey();
        PrimaryKey destPk = destTable.primaryKey();
        // Rows are matched by the source key, so it must exist and name the same columns on both
        // sides, ignoring case.
        if (srcPk == null || destPk == null || !srcPk.pkColumnNames().toString().equalsIgnoreCase(destPk.pkColumnNames().toString())) {
            // The key lists are compared by their string forms, so column order matters: [id,
            // name] and [name, id] count as different keys.
            comparatorObj.getDbFileWriter().writeDiffToFile(new DataDiff(tableName, DataDiffType.PRIMARY_KEYS_DIFFERENT));
        } else {
            // An empty list keeps every column; otherwise a column is kept only if its source
            // column's SQL type code is in the list.
            List<Integer> dataTypesToInclude = comparatorObj.getConfigObj().getDataTypesToIncludeForDataCompare();
            List<String> columns = DatabaseUtil.findColumnsToCompare(tableName, comparatorObj, tableVsColumns).stream()
                    .filter(column -> dataTypesToInclude.isEmpty() || dataTypesToInclude.contains(srcTable.column(column).sqlType()))
                    .collect(Collectors.toList());
            // The key columns come first so that every row carries its key. Compared columns
            // already among them are not added twice, ignoring case: key [id] with columns [ID,
            // name] gives [id, name].
            List<String> selectColumns = new ArrayList<>(srcPk.pkColumnNames());
            columns.stream().filter(column -> selectColumns.stream().noneMatch(column::equalsIgnoreCase)).forEach(selectColumns::add);
            // Used as the JDBC fetch-size hint on both statements, bounding how many rows the
            // driver is asked to fetch per round trip.
            int fetchSize = comparatorObj.getConfigObj().getInputConf().getData().getInMemoryRowSize();
            // Each task holds one connection from each pool until the handler returns or throws;
            // all six resources are then closed in reverse order.
            try (Connection srcConnection = comparatorObj.getSourceDataSource().getConnection();
                    Connection destConnection = comparatorObj.getDestinationDataSource().getConnection();
                    Statement srcStatement = createStatement(srcConnection, fetchSize);
                    Statement destStatement = createStatement(destConnection, fetchSize);
                    ResultSet srcRecords = srcStatement.executeQuery(getSelectQuery(srcConnection, srcTable, selectColumns, srcPk.pkColumnNames()));
                    ResultSet destRecords = destStatement.executeQuery(getSelectQuery(destConnection, destTable, selectColumns, srcPk.pkColumnNames()))) {
                new DataCompareHandler(comparatorObj, srcRecords, destRecords,
                        rulesToApply != null ? rulesToApply.get(tableName.toLowerCase(Locale.ENGLISH)) : null).compareData(tableName, columns);
            }
        }
        // Runs on the worker thread after each table, including the key-mismatch case.
        notifier.printMessage(ProgressNotifierMode.VERBOSE, "Data Comparison completed for table " + tableName);
        notifier.updateProgress(tableName);
        return true;
    }

    private static Statement createStatement(Connection connection, int fetchSize) throws SQLException {
        // Scroll-insensitive, read-only result sets over the whole ordered query.
        Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        statement.setFetchSize(fetchSize);
        return statement;
    }

    /**
     * SELECT the columns FROM the table ORDER BY the key columns, each name as this side spells it
     * and quoted with the driver's quote string.
     */
    private static String getSelectQuery(Connection connection, Table table, List<String> columns, List<String> keyColumns) throws SQLException {
        // JDBC reports a single space when identifier quoting is not supported, so trimming leaves
        // an empty quote and the names go unquoted. With the quote " and columns [id, name] of
        // table orders, the query is SELECT "id", "name" FROM "orders" ORDER BY "id".
        String quote = connection.getMetaData().getIdentifierQuoteString().trim();
        return "SELECT " + quoteNames(table, columns, quote) + " FROM " + quote + table.name() + quote
                + " ORDER BY " + quoteNames(table, keyColumns, quote);
    }

    private static String quoteNames(Table table, List<String> columns, String quote) {
        // Each name is looked up through table.column, so the query uses this side's spelling;
        // names are joined with ", ".
        return columns.stream().map(column -> quote + table.column(column).name() + quote).collect(Collectors.joining(", "));
    }
}
