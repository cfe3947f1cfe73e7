/*
 * Builds a DataBase model for a data source and, when both are present, passes it with a new
 * connection to a DBSpecificHandler. buildAndAnalyzeDatabase first reads the schema name on a
 * short-lived connection, then populateDB assembles the model through DataBase.builder, and only a
 * non-null model reaches the handler.
 */
package com.zoho.dbanalyzer.database;

import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.model.DBType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Set;

import javax.sql.DataSource;

public class DatabaseHandlerImpl implements DatabaseHandler
{

    @Override
    public DataBase buildAndAnalyzeDatabase(DBType dbType, DataSource dataSource, int workerPoolSize, Set<String> tableNames, DBSpecificHandler dbSpecificHandler) throws Exception
    {
        String schemaName = null;
        try (Connection connection = dataSource.getConnection()) {
            // MySQL passes a null schema to the builder; every other type uses the connection's
            // current schema, and this connection is closed before the model is built.
            schemaName = dbType == DBType.MYSQL ? null : connection.getSchema();
        }
        DataBase db = populateDB(dbType, schemaName, dataSource,workerPoolSize, tableNames);
        // Skipped when populateDB returned null, which happens whenever tableNames is null or
        // empty.
        if(db != null && dbSpecificHandler != null) {
            try (Connection connection = dataSource.getConnection()) {
                dbSpecificHandler.handleDBSpecificChanges(dbType, connection, db);
            }
        }
        return db;
    }

    private DataBase populateDB(DBType type, String schemaName, DataSource dataSource, int workerPoolSize, Set<String> tableNames) throws Exception
    {
        DataBase.Builder db = null;
        // A null or empty table set never touches the builder and returns null, so
        // buildAndAnalyzeDatabase returns null too.
        if (tableNames != null && !tableNames.isEmpty()) {
            try {
                db = DataBase.builder().schema(schemaName).dataSource(dataSource).workerPoolSize(workerPoolSize);
                db.tables(new ArrayList<>(tableNames));
            } catch (NoSuchMethodError e) {
                // fall back to the basic builder when the library lacks these methods
                db = DataBase.builder().schema(schemaName).dataSource(dataSource);
            }
           // Only Postgres builders request check constraints.
           if(type == DBType.POSTGRES) {
            db.enableCheckConstraints();
           }
            return db.build();
        }
        return null;
    }
}
