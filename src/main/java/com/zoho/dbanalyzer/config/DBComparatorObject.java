/*
 * Holds, with no setters, what every comparator and worker task of one run reaches: the config,
 * the two pooled data sources, the two loaded database models and the single diff writer. The DB
 * types are not stored here but read from the config on each call.
 */
package com.zoho.dbanalyzer.config;

import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.model.DBType;

import javax.sql.DataSource;

/**
 * Holds what one comparison run shares: the config, both data sources and databases, and the
 * diff writer.
 */
public class DBComparatorObject {

	private final DBAnalyzerConfig configObj;
	private final DataSource sourceDataSource;
	private final DataSource destinationDataSource;
	private final DataBase sourceDatabase;
	private final DataBase destinationDatabase;
	/**
	 * The one writer for the whole run; data comparison tasks call it from several pool threads.
	 */
	private final DiffWriter dbFileWriter;

	public DBComparatorObject(DBAnalyzerConfig configObj, DataSource sourceDataSource, DataSource destinationDataSource,
			DataBase sourceDatabase, DataBase destinationDatabase, DiffWriter dbFileWriter) {
		this.configObj = configObj;
		this.sourceDataSource = sourceDataSource;
		this.destinationDataSource = destinationDataSource;
		this.sourceDatabase = sourceDatabase;
		this.destinationDatabase = destinationDatabase;
		this.dbFileWriter = dbFileWriter;
	}

	public DBAnalyzerConfig getConfigObj() {
		return configObj;
	}

	public DataSource getSourceDataSource() {
		return sourceDataSource;
	}

	public DataSource getDestinationDataSource() {
		return destinationDataSource;
	}

	public DataBase getSourceDatabase() {
		return sourceDatabase;
	}

	public DataBase getDestinationDatabase() {
		return destinationDatabase;
	}

	public DiffWriter getDbFileWriter() {
		return dbFileWriter;
	}

	/**
	 * Delegates to the config, so it always matches the config's value.
	 */
	public DBType getSourceDBType() {
		return configObj.getSrcDbType();
	}

	public DBType getDestDBType() {
		return configObj.getDestDbType();
	}
}
