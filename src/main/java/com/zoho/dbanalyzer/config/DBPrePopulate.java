/*
 * Runs one full comparison between two databases, from a Hikari pool per side through to the
 * written diffs. compare checks that each side can connect, builds both database models with one
 * shared DB-specific handler and works out the tables in force. It then runs the schema
 * comparison, the data comparison or both, as the config's static flags select. Before each
 * comparison, tables found on one side only are reported as table-level diffs. The table sets read
 * here are BasePrePopulate fields, read only after processSourceTables and
 * processDestinationTables have run.
 */
package com.zoho.dbanalyzer.config;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.compare.data.database.DatabaseDataComparator;
import com.zoho.dbanalyzer.compare.schema.database.DatabaseSchemaComparator;
import com.zoho.dbanalyzer.database.DBSpecificHandler;
import com.zoho.dbanalyzer.database.DatabaseHandlerImpl;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.SchemaDiffType;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;
import com.zoho.dbanalyzer.model.input.Input;
import com.zoho.dbanalyzer.utils.CollectionUtil;

import java.sql.Connection;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Runs one comparison: connects to both databases, loads the tables in force, compares their
 * schemas and rows as configured and writes the diffs.
 */
public class DBPrePopulate extends BasePrePopulate {

	private static final Logger LOGGER = Logger.getLogger(DBPrePopulate.class.getName());

	/**
	 * @return the diff writer used, a DiffStore holding every diff for the "serialize" format
	 */
	public DiffWriter compare(DBAnalyzerConfig config) throws Exception {
		Input inputConf = config.getInputConf();
		// Try-with-resources closes the destination pool and then the source pool when compare
		// returns or throws, so only the returned writer outlives the call.
		try (HikariDataSource sourceDataSource = new HikariDataSource(new HikariConfig(config.getSourceDBProperties()));
				HikariDataSource destinationDataSource = new HikariDataSource(new HikariConfig(config.getDestDBProperties()))) {
			// Both sides are checked before any database model is built.
			checkIfConnectionCanBeEstablished(sourceDataSource, true);
			checkIfConnectionCanBeEstablished(destinationDataSource, false);
			DBSpecificHandler dbSpecificHandler = getDBSpecificHandler(inputConf.getCommon().getDbSpecificHandler());
			// The same handler instance serves both sides.
			DataBase sourceDatabase = buildDatabase(config, sourceDataSource, dbSpecificHandler, true);
			DataBase destinationDatabase = buildDatabase(config, destinationDataSource, dbSpecificHandler, false);
			processSourceTables(sourceDataSource, inputConf, null);
			processDestinationTables(destinationDataSource, inputConf);
			// The format and extension from the config choose which DiffWriter is created.
			DiffWriter diffWriter = initializeDiffWriter(config.getDiffDirPath(), config.getFileWriterFormat(), config.getFileExtension());
			DBComparatorObject comparatorObj = new DBComparatorObject(config, sourceDataSource, destinationDataSource,
					sourceDatabase, destinationDatabase, diffWriter);
			// The schema and data flags are independent static settings; when both are on, the
			// schema comparison runs first.
			if (DBAnalyzerConfig.isSchemaCompare()) {
				LOGGER.log(Level.INFO, "Schema comparison started");
				// A table only in the source is written with source "true" and destination
				// "false"; the next loop writes the reverse for destination-only tables.
				for (String table : onlyIn(sourceSchemaTablesToInclude, destinationSchemaTablesToInclude)) {
					writeTableMissing(diffWriter, table, true);
				}
				for (String table : onlyIn(destinationSchemaTablesToInclude, sourceSchemaTablesToInclude)) {
					writeTableMissing(diffWriter, table, false);
				}
				// Only the intersection of the include sets is compared, so one-sided tables
				// appear only as the existence diffs above.
				new DatabaseSchemaComparator(comparatorObj, getColumnsToCompare(inputConf, true, sourceDatabase, destinationDatabase),
						getRulesToApply(comparatorObj, true), CollectionUtil.getIntersectionBetweenSets(sourceSchemaTablesToInclude, destinationSchemaTablesToInclude)).compareSchemas();
				// Called after the comparator returns so that diffs held back during the schema
				// run reach the output; the data run does the same for its own diffs.
				diffWriter.addPendingSchemaDiffsToFile();
			}
			if (DBAnalyzerConfig.isDataCompare()) {
				LOGGER.log(Level.INFO, "Data comparison started");
				// The data run uses its own include sets, which can differ from the schema sets,
				// and writes TABLE_NOT_PRESENT_IN_DESTINATION or TABLE_NOT_PRESENT_IN_SOURCE.
				for (String table : onlyIn(sourceDataTablesToInclude, destinationDataTablesToInclude)) {
					diffWriter.writeDiffToFile(new DataDiff(table, DataDiffType.TABLE_NOT_PRESENT_IN_DESTINATION));
				}
				for (String table : onlyIn(destinationDataTablesToInclude, sourceDataTablesToInclude)) {
					diffWriter.writeDiffToFile(new DataDiff(table, DataDiffType.TABLE_NOT_PRESENT_IN_SOURCE));
				}
				new DatabaseDataComparator(comparatorObj, getColumnsToCompare(inputConf, false, sourceDatabase, destinationDatabase),
						getRulesToApply(comparatorObj, false), CollectionUtil.getIntersectionBetweenSets(sourceDataTablesToInclude, destinationDataTablesToInclude)).compareData();
				diffWriter.addPendingDataDiffsToFile();
			}
			return diffWriter;
		}
	}

	/**
	 * Loads the tables that either comparison needs, then runs the DB-specific handler.
	 */
	private DataBase buildDatabase(DBAnalyzerConfig config, DataSource dataSource,
			DBSpecificHandler dbSpecificHandler, boolean isSource) throws Exception {
		Set<String> tables;
		try (Connection connection = dataSource.getConnection()) {
			// The connection is borrowed only to work out the table list and is returned before
			// the model is built.
			tables = getTablesToInitializeDB(config, null, connection);
		}
		// The worker pool size is the same setting that sizes the data comparison pool.
		return new DatabaseHandlerImpl().buildAndAnalyzeDatabase(isSource ? config.getSrcDbType() : config.getDestDbType(),
				dataSource, DBAnalyzerConfig.getWorkerPoolSize(), tables, dbSpecificHandler);
	}

	/**
	 * Existence is reported as "true"/"false" for each side.
	 */
	private static void writeTableMissing(DiffWriter diffWriter, String table, boolean inSource) {
		// The table name serves as both the diff's name and its table; for a table present only in
		// the source, the source value is "true" and the destination value is "false".
		SchemaDiff schemaDiff = new SchemaDiff(table, SchemaDiffType.IS_TABLE_EXISTS, String.valueOf(inSource), String.valueOf(!inSource));
		schemaDiff.setTable(table);
		schemaDiff.setModule("");
		diffWriter.writeDiffToFile(schemaDiff);
	}

	/**
	 * The tables of the first set missing from the second, names matched ignoring case.
	 */
	private static Set<String> onlyIn(Set<String> tables, Set<String> otherTables) {
		// The result is sorted ignoring case, so one-sided tables are reported alphabetically, and
		// names differing only in case collapse to the first one added.
		Set<String> result = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		result.addAll(tables);
		result.removeAll(otherTables);
		return result;
	}

}
