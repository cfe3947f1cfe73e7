/*
 * Runs the schema comparison for each requested table in turn and reports progress through the
 * configured notifier. For each table it builds a DatabaseDiffGenerator from the source and
 * destination table of that name, with the table's column filter and rule list. The notifier is
 * read from the configuration once, at construction.
 */
package com.zoho.dbanalyzer.compare.schema.database;

import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.progress.ProgressNotifier;
import com.zoho.dbanalyzer.progress.ProgressNotifierMode;
import com.zoho.dbanalyzer.schema.SchemaComparator;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseSchemaComparator implements SchemaComparator {
    private static final Logger LOGGER = Logger.getLogger(DatabaseSchemaComparator.class.getName());
    private final ProgressNotifier notifier;

    private final DBComparatorObject comparatorObj;
    private final Map<String, Set<String>> tableVsColumns;
    private final Map<String, List<TableRule>> rulesToApply;
    private final Set<String> tableNames;

    public DatabaseSchemaComparator(DBComparatorObject comparatorObj, final Map<String, Set<String>> tableVsColumns, final Map<String, List<TableRule>> rulesToApply, Set<String> tableNames){
        this.comparatorObj = comparatorObj;
        this.notifier = comparatorObj.getConfigObj().getProgressNotifier();
        this.tableVsColumns = tableVsColumns;
        this.rulesToApply = rulesToApply;
        this.tableNames = tableNames;
    }


    @Override
    public void compareSchemas() throws Exception {
        LOGGER.info("Table level schema comparison started...");
        for (final String tableName : tableNames) {
            LOGGER.log(Level.INFO, "Submitting table name [{0}] for validating.", tableName);
            // Both per-table maps are keyed by lowercase name; a missing map or entry yields null,
            // so every column is compared and the rules are null.
            DatabaseDiffGenerator diffGenerator = new DatabaseDiffGenerator(comparatorObj.getSourceDatabase().table(tableName), comparatorObj.getSourceDBType(), comparatorObj.getDestinationDatabase().table(tableName), comparatorObj.getDestDBType(), comparatorObj, tableVsColumns != null ? tableVsColumns.get(tableName.toLowerCase(Locale.ENGLISH)) : null, rulesToApply != null ? rulesToApply.get(tableName.toLowerCase(Locale.ENGLISH)) : null);
            // compare() logs SQLExceptions itself, so progress is still reported for a failing
            // table; any other exception ends the loop.
            diffGenerator.compare();
            notifier.printMessage(ProgressNotifierMode.VERBOSE, "Schema Comparison completed for table " + tableName);
            notifier.updateProgress(tableName);
        }
        LOGGER.info("Schema Comparison completed successfully...");
        notifier.printMessage(ProgressNotifierMode.VERBOSE,"Schema Comparison completed successfully...");
    }

}
