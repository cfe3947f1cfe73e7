package com.zoho.dbanalyzer.database;

import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.model.DBType;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This interface is used handle database specific operations*/

@Deprecated
public interface DBSpecificHandler {
    /**
     * Called after the DataBase is built, on a separate connection that is opened for this call
     * alone.
     */
    void handleDBSpecificChanges(DBType dbType, Connection connection, DataBase db) throws SQLException;
}
