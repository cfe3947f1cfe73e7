package com.zoho.dbanalyzer.database;

import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.model.DBType;

import java.util.Set;

import javax.sql.DataSource;

/**
 * This interface is used to build the DataBase and do specific operation related to the DataBase build
 * */
public interface DatabaseHandler {
    /**
     * Returns null when tableNames is null or empty. Pass a null dbSpecificHandler to skip the
     * extra step.
     */
    DataBase buildAndAnalyzeDatabase(DBType dbType, DataSource dataSource, int workerPoolSize, Set<String> tableNames, DBSpecificHandler dbSpecificHandler) throws Exception;
}
