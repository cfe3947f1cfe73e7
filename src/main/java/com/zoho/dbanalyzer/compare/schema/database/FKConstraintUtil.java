/*
 * Reads foreign-key delete behaviour back from SQL Server triggers and turns delete-rule codes
 * into clause text. getConstraintFromTrigger fetches the definition of the trigger named after the
 * parent table. It checks that definition for the exact DELETE or UPDATE statement that
 * getDeleteQuery and getUpdateQuery rebuild from the key's columns. constraint maps the resulting
 * JDBC rule code to an ON DELETE clause.
 */
package com.zoho.dbanalyzer.compare.schema.database;

import com.zoho.database.model.ForeignKey;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class FKConstraintUtil {

    /**
     * Returns importedKeyCascade when the trigger holds the rebuilt cascade delete and
     * importedKeySetNull when it holds the set-null update. Returns -1 when neither text matches or
     * no trigger exists.
     */
    public static int getConstraintFromTrigger(final ForeignKey dstFk, final Connection conn) throws SQLException {
        // The name is the parent table plus _Trigger, lowercased before binding. The nested query
        // reads the catalog views sys.triggers and sys.sql_modules.
        final String triggerName = dstFk.parentTableName()+"_Trigger";
        final String sql = "SELECT definition FROM sys.sql_modules WHERE object_id =(SELECT object_id FROM sys.triggers WHERE type = 'TR' and name = ?);";
        try (PreparedStatement prepareStatement = conn.prepareStatement(sql)) {
            prepareStatement.setString(1, triggerName.toLowerCase(Locale.ENGLISH));
            try (ResultSet rs = prepareStatement.executeQuery()) {
                // Only the first trigger definition is inspected
                if (rs.next()) {
                    // Both the definition and the rebuilt statements are uppercased, so the match
                    // ignores case, but spacing and quoting must match the rebuilt text exactly;
                    // the delete form is tested before the update form.
                    final String trigger = rs.getString("definition").toUpperCase(Locale.ENGLISH);
                    final String deleteQuery = getDeleteQuery(dstFk);
                    final String updateQuery = getUpdateQuery(dstFk);
                    if(trigger.contains(deleteQuery)){
                        return DatabaseMetaData.importedKeyCascade;
                    }else if(trigger.contains(updateQuery)){
                        return DatabaseMetaData.importedKeySetNull;
                    }else{
                        return -1;
                    }

                }
            }
            return -1;
        }
    }

    private static String getDeleteQuery(final ForeignKey fk){
        StringBuilder buffer = new StringBuilder();
        String localTbl = fk.tableName();
        // The two lists are parallel: index j holds a local column and the parent column it
        // references, in fkColumns order.
        List<String> fkCols = new LinkedList<>(fk.fkColumns().stream().map(column -> column.columnName()).collect(Collectors.toList()));
        List<String> fkRefCols = new LinkedList<>(fk.fkColumns().stream().map(column -> column.parentColumnName()).collect(Collectors.toList()));
        int size = fkCols.size();
        // Example: a key on table orders, column cust_id referencing id, gives DELETE FROM
        // "ORDERS" WHERE EXISTS ( SELECT * FROM DELETED WHERE DELETED."ID" = "ORDERS"."CUST_ID").
        buffer.append("DELETE FROM \"").append(localTbl).append("\"");
        buffer.append(" WHERE EXISTS ( SELECT * FROM DELETED WHERE ");
        for (int j = 0; j < size; j++) {
            String colName = fkCols.get(j);
            String refColName = fkRefCols.get(j);
            buffer.append("DELETED.").append("\"").append(refColName).append("\"");
            buffer.append(" = ");
            buffer.append("\"").append(localTbl).append("\"").append(".");
            buffer.append("\"").append(colName).append("\"");
            if (j != (size - 1)) {
                buffer.append(" AND ");
            }
        }
        buffer.append(")");
        return buffer.toString().toUpperCase(Locale.ENGLISH);
    }

    private static String getUpdateQuery(final ForeignKey fk){

        StringBuilder buffer = new StringBuilder();
        String localTbl = fk.tableName();
        List<String> fkCols = new LinkedList<>(fk.fkColumns().stream().map(column -> column.columnName()).collect(Collectors.toList()));
        List<String> fkRefCols = new LinkedList<>(fk.fkColumns().stream().map(column -> column.parentColumnName()).collect(Collectors.toList()));
        int size = fkCols.size();
        buffer.append("UPDATE \"").append(localTbl).append("\" SET ");
        for (int k = 0; k < size; k++) {
            String colName = fkCols.get(k);
            // Each column gets a trailing space and columns are joined by a bare comma, so columns
            // a and b give "A" = NULL ,"B" = NULL with two spaces before WHERE, which the trigger
            // text must match.
            buffer.append("\"").append(colName).append("\"").append(" = NULL ");
            if (k != (size - 1)) {
                buffer.append(",");
            }
        }
        buffer.append(" WHERE EXISTS ( SELECT * FROM DELETED WHERE ");
        for (int j = 0; j < size; j++) {
            String colName = fkCols.get(j);
            String refColName = fkRefCols.get(j);
            buffer.append("DELETED.").append("\"").append(refColName).append("\"");
            buffer.append(" = ");
            buffer.append("\"").append(localTbl).append("\"").append(".");
            buffer.append("\"").append(colName).append("\"");
            if (j != (size - 1)) {
                buffer.append(" AND ");
            }
        }
        buffer.append(")");
        return buffer.toString().toUpperCase(Locale.ENGLISH);
    }

    /**
     * Only cascade, set null and set default produce a clause; any other code, including the -1
     * from getConstraintFromTrigger, yields an empty string.
     */
    public static String constraint(int deleteRule) {
        String constraintName = "";
        switch (deleteRule) {
            case DatabaseMetaData.importedKeyCascade: constraintName = "ON DELETE CASCADE";
                break;
            case DatabaseMetaData.importedKeySetNull: constraintName = "ON DELETE SET NULL";
                break;
            case DatabaseMetaData.importedKeySetDefault: constraintName = "ON DELETE SET DEFAULT";
                break;
            default:
                break;
        }
        return constraintName;
    }
}
