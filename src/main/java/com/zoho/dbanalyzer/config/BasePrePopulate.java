package com.zoho.dbanalyzer.config;

import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.database.DBSpecificHandler;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.io.DiffWriterFactory;
import com.zoho.dbanalyzer.model.input.Column;
import com.zoho.dbanalyzer.model.input.Input;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.utils.ColumnsIncludeUtil;
import com.zoho.dbanalyzer.utils.InputTableUtil;
import com.zoho.dbanalyzer.utils.RuleGroupUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The {@code BasePrePopulate} class provides a foundational implementation for
 * pre-population of database metadata and configurations in the DBAnalyzer
 * framework. It is responsible for processing input configurations, identifying
 * tables to include for schema and data comparison, and determining rules to
 * apply during the comparison process.
 * 
 * <p>This class serves as a base for implementing specific pre-population
 * logic, such as comparing source and destination databases or preparing
 * metadata for schema and data analysis.</p>
 * 
 * @see DBAnalyzerConfig
 * @see Input
 */
public abstract class BasePrePopulate {

	/**
	 * Logger instance for logging information, warnings, and errors during
	 * execution.
	 */
	private static final Logger LOGGER = Logger.getLogger(BasePrePopulate.class.getName());

	/**
	 * A set of tables to include for schema comparison in the source database.
	 */
	protected Set<String> sourceSchemaTablesToInclude = null;

	/**
	 * A set of tables to include for data comparison in the source database.
	 */
	protected Set<String> sourceDataTablesToInclude = null;

	/**
	 * A set of tables to include for schema comparison in the destination
	 * database.
	 */
	protected Set<String> destinationSchemaTablesToInclude = null;

	/**
	 * A set of tables to include for data comparison in the destination database.
	 */
	protected Set<String> destinationDataTablesToInclude = null;

	/**
	 * Processes the source database tables based on the input configuration and
	 * metadata tables.
	 * 
	 * This method identifies the tables to include for schema and data comparison
	 * in the source database.
	 * 
	 * @param sourceDataSource The data source for the source database.
	 * @param inputConf        The input configuration object containing comparison
	 *                         rules.
	 * @param metadataTables   A set of metadata tables from the source database.
	 * @throws SQLException If a database access error occurs.
	 */
	protected void processSourceTables(DataSource sourceDataSource, Input inputConf, Set<String> metadataTables)
			throws SQLException {
		LOGGER.log(Level.INFO, "Processing source tables");
		// The connection is opened only for this lookup and is closed when the block exits, even
		// if processInput throws.
		try (Connection sourceConnection = sourceDataSource.getConnection()) {
			// Slot 0 holds the schema tables and slot 1 the data tables; each call replaces both
			// source fields.
			final Set<String>[] sourceTables = processInput(sourceConnection, metadataTables, inputConf);
			this.sourceSchemaTablesToInclude = sourceTables[0];
			this.sourceDataTablesToInclude = sourceTables[1];
		}
	}

	/**
	 * Processes the destination database tables based on the input configuration.
	 * 
	 * This method identifies the tables to include for schema and data comparison
	 * in the destination database.
	 * 
	 * @param destinationDataSource The data source for the destination database.
	 * @param inputConf             The input configuration object containing
	 *                              comparison rules.
	 * @throws SQLException If a database access error occurs.
	 */
	protected void processDestinationTables(DataSource destinationDataSource, Input inputConf) throws SQLException {
		LOGGER.log(Level.INFO, "Processing destination tables");
		try (Connection destinationConnection = destinationDataSource.getConnection()) {
			// Unlike the source side, this passes null for the metadata tables, so the destination
			// lookup gets only the connection and the exclude lists.
			final Set<String>[] destinationTables = processInput(destinationConnection, null, inputConf);
			this.destinationSchemaTablesToInclude = destinationTables[0];
			this.destinationDataTablesToInclude = destinationTables[1];
		}

	}

	/**
	 * Checks if a connection can be established to the specified database.
	 * 
	 * @param dataSource The data source for the database.
	 * @param isSource   A boolean indicating whether the check is for the source
	 *                   database.
	 * @return {@code true} if the connection can be established.
	 * @throws SQLException If the connection cannot be established.
	 */
	protected boolean checkIfConnectionCanBeEstablished(DataSource dataSource, boolean isSource) throws SQLException {
		// A connection is opened only to prove one can be made, and is closed at once. This never
		// returns false, because a failure always leaves through the exception.
		try (Connection connection = dataSource.getConnection()) {
			return true;
		} catch (SQLException e) {
			// Logs which side failed, then rethrows the same exception so the caller still sees
			// the driver's error.
			LOGGER.log(Level.SEVERE,
					"Connection cannot be established for " + (isSource ? "SOURCE" : "DESTINATION") + " database", e);
			throw e;
		}
	}

	/**
	 * Processes the input configuration to determine the tables to include for
	 * schema and data comparison.
	 * 
	 * This method evaluates the input configuration and metadata tables to
	 * calculate the sets of tables for schema and data comparison.
	 * 
	 * @param connection     The database connection.
	 * @param metadataTables A set of metadata tables.
	 * @param inputConf      The input configuration object.
	 * @return An array of sets containing tables to include for schema and data
	 *         comparison.
	 * @throws SQLException If a database access error occurs.
	 */
	@SuppressWarnings("unchecked")
	protected Set<String>[] processInput(Connection connection, Set<String> metadataTables, Input inputConf)
			throws SQLException {
		// Both sets start empty, so a disabled comparison yields an empty set rather than null.
		Set<String> dataTablesToInclude = new HashSet<>();
		Set<String> schemaTablesToInclude = new HashSet<>();
		List<String> schemaExcludeTables = InputTableUtil.getExcludeTables(inputConf, true);
		List<String> schemaExcludeTablePatterns = InputTableUtil.getExcludeTablePatterns(inputConf, true);

		// Schema tables are also resolved under common table input, because the data branch below
		// reuses them.
		if (DBAnalyzerConfig.isCommonTableInput() || DBAnalyzerConfig.isSchemaCompare()) {
			schemaTablesToInclude = InputTableUtil.getTableNamesToInclude(metadataTables, schemaExcludeTables,
					schemaExcludeTablePatterns, connection);
		}
		if (DBAnalyzerConfig.isCommonTableInput()) {
			// Both array slots then hold the same Set object, so changing one changes the other.
			dataTablesToInclude = schemaTablesToInclude;
		} else if (DBAnalyzerConfig.isDataCompare()) {
			// The false flag selects the data section's exclude lists instead of the schema
			// section's.
			List<String> dataExcludeTables = InputTableUtil.getExcludeTables(inputConf, false);
			List<String> dataExcludeTablePatterns = InputTableUtil.getExcludeTablePatterns(inputConf, false);
			dataTablesToInclude = InputTableUtil.getTableNamesToInclude(metadataTables, dataExcludeTables,
					dataExcludeTablePatterns, connection);
		}
		// Java does not allow generic array creation, hence the raw array and the unchecked
		// suppression. Callers rely on schema first and data second.
		return new Set[] { schemaTablesToInclude, dataTablesToInclude };
	}

	/**
	 * Retrieves the database-specific handler based on the provided handler name.
	 * 
	 * @param dbSpecificHandler The name of the database-specific handler.
	 * @return The {@code DBSpecificHandler} instance.
	 * @throws InstantiationException  If the handler cannot be instantiated.
	 * @throws IllegalAccessException  If access to the handler is illegal.
	 * @throws ClassNotFoundException  If the handler class is not found.
	 */
	protected DBSpecificHandler getDBSpecificHandler(String dbSpecificHandler)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		LOGGER.log(Level.INFO, "DB Specific handler :: {0}", dbSpecificHandler);
		// A null name means no handler, and the caller gets null rather than an exception.
		if (dbSpecificHandler != null) {
			// The class is loaded through the thread's context class loader and needs an
			// accessible no-argument constructor. A loaded class that is not a DBSpecificHandler
			// fails here with ClassCastException.
			return (DBSpecificHandler) Thread.currentThread().getContextClassLoader().loadClass(dbSpecificHandler)
					.newInstance();
		}
		return null;
	}

	/**
	 * Initializes the DiffWriter for processing diff files.
	 * 
	 * @param diffDirPath      The path to the directory for storing diff files.
	 * @param fileWriterFormat The format of the file writer.
	 * @param fileExtension    The file extension for the diff files.
	 * @return A new {@code DiffWriter} instance.
	 */
	protected DiffWriter initializeDiffWriter(String diffDirPath, String fileWriterFormat, String fileExtension) {
		LOGGER.log(Level.INFO, "Processing diff file writer");
		return new DiffWriterFactory().getFileWriter(fileWriterFormat, diffDirPath, fileExtension);
	}

	/**
	 * Retrieves the columns to compare for each table based on the input
	 * configuration.
	 * 
	 * @param inputConf      The input configuration object.
	 * @param forSchema      A boolean indicating whether the comparison is for
	 *                       schema or data.
	 * @param sourceDatabase The source database object.
	 * @param destinationDatabase The destination database object.
	 * @return A map of table names to sets of column names to compare.
	 */
	public Map<String, Set<String>> getColumnsToCompare(Input inputConf, boolean forSchema, DataBase sourceDatabase,
			DataBase destinationDatabase) {
		LOGGER.log(Level.INFO, "Processing columns to compare for :: {0}", forSchema ? "schema" : "data");
		// The include list is null when the configuration lacks the section being read.
		return ColumnsIncludeUtil.getColumnsToCompareForTables(getIncludeListOfAllTables(inputConf, forSchema),
				sourceDatabase, destinationDatabase);
	}

	/**
	 * Retrieves the rules to apply for schema or data comparison.
	 * 
	 * @param comparatorObj The comparator object containing configuration and
	 *                      database details.
	 * @param forSchema     A boolean indicating whether the comparison is for
	 *                      schema or data.
	 * @return A map of table names to lists of rules to apply.
	 */
	public Map<String, List<TableRule>> getRulesToApply(DBComparatorObject comparatorObj, boolean forSchema) {
		LOGGER.log(Level.INFO, "Processing rule groups for :: {0}", forSchema ? "schema" : "data");
		// Schema rules are matched against the source database's tables and data rules against the
		// destination's. A null database passes null as the table set.
		if (forSchema)
			return RuleGroupUtil.getRuleInclusionExclusionForTable(
					comparatorObj.getConfigObj().getInputConf().getSchema().getRuleGroup(),
					getAllTablesFromDB(comparatorObj.getSourceDatabase()));
		return RuleGroupUtil.getRuleInclusionExclusionForTable(
				comparatorObj.getConfigObj().getInputConf().getData().getRuleGroup(),
				getAllTablesFromDB(comparatorObj.getDestinationDatabase()));
	}

	/**
	 * Retrieves the set of all tables from the provided database object.
	 * 
	 * @param database The database object.
	 * @return A set of table names, or {@code null} if the database object is
	 *         {@code null}.
	 */
	private Set<String> getAllTablesFromDB(DataBase database) {
		return database != null ? database.tableNames() : null;
	}

	/**
	 * Retrieves the list of tables to include based on the input configuration.
	 * 
	 * @param inputConf The input configuration object.
	 * @param forSchema A boolean indicating whether the comparison is for schema or
	 *                  data.
	 * @return The configured list of tables to be included, or {@code null} if a
	 *         part of the configuration is missing.
	 */
	protected List<Column> getIncludeListOfAllTables(Input inputConf, boolean forSchema) {
		try {
			// Common table input takes precedence: forSchema is then ignored and both comparisons
			// share the common include list.
			return inputConf.getCommonTableInput() ? inputConf.getCommon().getTable().getInclude()
					: forSchema ? inputConf.getSchema().getTable().getInclude()
							: inputConf.getData().getTable().getInclude();
		} catch (NullPointerException exception) {
			return null;
		}
		
	}

	/**
	 * Retrieves the set of tables to initialize for a database object based on the
	 * provided configuration and metadata tables.
	 * 
	 * <p>
	 * This method evaluates the input configuration to determine whether the tables
	 * should be included or excluded based on the schema and data compare flags.
	 * It calculates the final set of tables to initialize using a combination of
	 * include and exclude rules.
	 * </p>
	 * 
	 * @param configObj      The configuration object containing input rules and
	 *                      configurations.
	 * @param metaDataTables A set of metadata tables available in the database.
	 * @param connection     The database connection used for resolving table names.
	 * @return A set of table names to be initialized.
	 * @throws SQLException If a database access error occurs during table name
	 *                      resolution.
	 */
	protected static Set<String> getTablesToInitializeDB(DBAnalyzerConfig configObj, Set<String> metaDataTables,
			Connection connection) throws SQLException {
		List<String> excludeTables = new ArrayList<>();
		List<String> excludeTablePatterns = new ArrayList<>();

		// Under common table input only the schema-side excludes apply, because both comparisons
		// share them.
		if (DBAnalyzerConfig.isCommonTableInput()) {
			addAll(excludeTables, InputTableUtil.getExcludeTables(configObj.getInputConf(), true));
			addAll(excludeTablePatterns, InputTableUtil.getExcludeTablePatterns(configObj.getInputConf(), true));
		} else {
			if (DBAnalyzerConfig.isSchemaCompare()) {
				addAll(excludeTables, InputTableUtil.getExcludeTables(configObj.getInputConf(), true));
				addAll(excludeTablePatterns, InputTableUtil.getExcludeTablePatterns(configObj.getInputConf(), true));
			}
			// With both comparisons on, only tables excluded from both are skipped, since a table
			// needed by either comparison must still be loaded. Example: schema excludes [A, B]
			// and data excludes [B, C] leave [B]. Patterns are intersected by exact string
			// equality, not by what they match.
			if (DBAnalyzerConfig.isSchemaCompare() && DBAnalyzerConfig.isDataCompare()) {
				// A null or empty data list clears the schema excludes, since no table is then
				// excluded from the data comparison.
				retainAll(excludeTables, InputTableUtil.getExcludeTables(configObj.getInputConf(), false));
				retainAll(excludeTablePatterns, InputTableUtil.getExcludeTablePatterns(configObj.getInputConf(), false));
			} else if (DBAnalyzerConfig.isDataCompare()) {
				addAll(excludeTables, InputTableUtil.getExcludeTables(configObj.getInputConf(), false));
				addAll(excludeTablePatterns, InputTableUtil.getExcludeTablePatterns(configObj.getInputConf(), false));
			}
		}
		// With neither comparison on, both exclude lists stay empty.
		return InputTableUtil.getTableNamesToInclude(metaDataTables, excludeTables, excludeTablePatterns, connection);
	}

	/**
	 * Adds all elements from the source list to the target list.
	 * 
	 * <p>
	 * This is a utility method to ensure that the source list is not null before
	 * adding its elements to the target list.
	 * </p>
	 * 
	 * @param target The target list to which elements will be added.
	 * @param source The source list from which elements will be added.
	 */
	private static void addAll(List<String> target, List<String> source) {
		// A null list counts as nothing to add.
		if (source != null) {
			target.addAll(source);
		}
	}

	/**
	 * Retains only the elements in the target list that are also present in the
	 * source list.
	 * 
	 * <p>
	 * A null source list counts as empty and clears the target list.
	 * </p>
	 * 
	 * @param target The target list from which non-matching elements will be removed.
	 * @param source The source list containing elements to retain.
	 */
	private static void retainAll(List<String> target, List<String> source) {
		// A null list excludes nothing, like an empty one, so it clears the target.
		if (source != null) {
			target.retainAll(source);
		} else {
			target.clear();
		}
	}
}
