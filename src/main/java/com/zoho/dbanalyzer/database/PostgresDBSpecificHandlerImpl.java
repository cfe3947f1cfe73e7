/*
 * Reads numeric upper bounds from Postgres check constraints in the connection's current schema
 * and compares each bound with the maxSize already held for that column in the DataBase model. It
 * runs only for the POSTGRES type with a model that has at least one table, and it uses the
 * caller's connection without closing it.
 */
package com.zoho.dbanalyzer.database;

import com.zoho.database.model.DataBase;
import com.zoho.dbanalyzer.model.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

@Deprecated
/**
 * Implementation of the DbSpecificHandler. This class used postgres specific operations
 * */
public class PostgresDBSpecificHandlerImpl implements DBSpecificHandler
{
    private static final Logger LOGGER = Logger.getLogger(PostgresDBSpecificHandlerImpl.class.getName());

    @Override
    public void handleDBSpecificChanges(DBType dbType, Connection connection, DataBase db) throws SQLException
    {
        if(dbType == DBType.POSTGRES && !db.tableNames().isEmpty()) {
            LOGGER.info("Setting Max length from check constraints for postgres database.");
            // The inner query takes the text after '<=' in each check constraint definition, per
            // table and column, trimmed of a closing parenthesis and spaces; the outer filter
            // keeps only rows whose bound is a plain decimal number, and floor drops any
            // fractional part.
            String stmt = "select tablename, columnname, floor(maxsize :: decimal) as maxsize from "+
                    "(select conrelid::regclass as tablename, a.attname as columnname, "+
                    "ltrim(rtrim(split_part(pg_get_constraintdef(c.oid),'<=', 2), ')'),' ') as maxsize "+
                    "FROM   pg_constraint c JOIN   pg_attribute  a ON a.attrelid = c.conrelid  AND a.attnum   = ANY(c.conkey)"+
                    " JOIN   pg_namespace nsp ON nsp.oid = connamespace  where contype = 'c' and conrelid <> 0 and nsp.nspname = ? "+
                    "order by tablename, columnname, maxsize) as maxsizedetails where maxsize ~ '^\\d+(\\.\\d+)?$';";
            try (PreparedStatement prepareStatement = connection.prepareStatement(stmt)) {
                prepareStatement.setString(1,connection.getSchema());
                try (ResultSet rs = prepareStatement.executeQuery()) {
                    while (rs.next()) {
                        String tablename = rs.getString("tablename");
                        String maxsize = rs.getString("maxsize");
                        String columnname = rs.getString("columnname");
                        // Rows for tables absent from the model are skipped, and a stored maxSize
                        // of zero is left out of the comparison.
                        if (db.table(tablename) != null) {
                            int oldMaxSize = db.table(tablename).column(columnname).maxSize();
                            if (oldMaxSize != 0) {
                                if(Integer.parseInt(maxsize) < oldMaxSize) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
