/*
 * Tallies schema and data diffs per table and, once both comparison phases are done, appends the
 * tallies to a text file. The output is a fixed-width table followed by the lists of tables
 * missing on either side. writeDiffToFile routes each diff to a getDiff overload, which either
 * adds one to a counter on the table's TableSummaryDiff or records the table in one of the two
 * missing lists. addPendingSchemaDiffsToFile and addPendingDataDiffsToFile mark their phase
 * finished, and the call that finds both marked writes the file, at most once.
 */
package com.zoho.dbanalyzer.io;

import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.diff.Diff;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;
import com.zoho.dbanalyzer.model.diff.TableSummaryDiff;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SummaryTextDiffWriterImpl implements DiffWriter {
	
	private static final Logger LOGGER = Logger.getLogger(SummaryTextDiffWriterImpl.class.getName());
	/**
	 * Keyed by the table name exactly as the diff gives it, so "Orders" and "ORDERS" become two
	 * separate rows.
	 */
	Map<String,TableSummaryDiff> tableVsSummary = new HashMap<>();
	/**
	 * These are plain lists, so a table reported missing by several diffs is listed once per diff.
	 */
	List<String> tableMissingInSource  = new ArrayList<>();
	List<String> tableMissingInDest  = new ArrayList<>();
	
	private final boolean compareOnlyData;
	public boolean schemaWritten;
	public boolean dataWritten;
	public boolean summaryWritten = false;
	
	private final String summaryFileName;
	
	public SummaryTextDiffWriterImpl(String diffFileDirPath) {
	
		// A phase not configured to run counts as finished, so the other phase's completion alone
		// triggers the write.
		this.schemaWritten = !DBAnalyzerConfig.isSchemaCompare();
		this.dataWritten = !DBAnalyzerConfig.isDataCompare();
	
		this.compareOnlyData = DBAnalyzerConfig.isDataCompare() && !DBAnalyzerConfig.isSchemaCompare();	

		new File(diffFileDirPath).mkdirs();
		this.summaryFileName = diffFileDirPath + File.separator + "diff-summary-" + getCurrentDateAsString() + ".txt";
	}

	@Override
	public synchronized void writeDiffToFile(Diff diff) {

		String tableName = diff.getTable();
		
		TableSummaryDiff tableSummary = tableVsSummary.get(tableName);
		
		// The new summary is stored only when getDiff returns non-null, so a table known only as
		// missing gets no row.
		if(tableSummary==null)
			tableSummary = new TableSummaryDiff(tableName);
		
		if (diff instanceof SchemaDiff) {
			tableSummary = getDiff((SchemaDiff)diff,tableSummary);
			if(tableSummary!=null)
				tableVsSummary.put(tableName, tableSummary);

		}
		else if (diff instanceof DataDiff) {
			tableSummary = getDiff((DataDiff)diff,tableSummary);
			if(tableSummary!=null)
				tableVsSummary.put(tableName, tableSummary);
		}
	}

	@Override
	public void addPendingSchemaDiffsToFile() {
       
		 schemaWritten=true;
		 writeSummaryToFile();
    }

	@Override
	public void addPendingDataDiffsToFile() {
		dataWritten=true;
		 writeSummaryToFile();
    }
	
	// Writes the summary table once, after both schema and data diffs are complete
	private synchronized void writeSummaryToFile() {
		// Each column is left-aligned and padded to its width. A table name longer than 35
		// characters is not cut and pushes the later columns right. The trailing "\n" plus the
		// newLine call after each row leaves a blank line between rows.
		String format = "%-35s %-16s %-16s %-14s %-20s %-20s %-25s %-20s \n";
		
		if (!summaryWritten && schemaWritten && dataWritten){
			File diffFile = new File(summaryFileName);
			try {
				if (!diffFile.exists()) {
					diffFile.createNewFile();
				}
				LOGGER.log(Level.INFO,"Going to write diff in the location:: {0}",summaryFileName);
				// Opened in append mode, so if a file with this name already exists, the new table
				// goes after its content.
				try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFile, true))) {
					buf.write("\n");
					buf.write(String.format(format,"Table","Column Diff", "Primarykey Diff","Index Diff", "Uniquekey Diff", "Foreignkey Diff","Primarykey Value Diff","Value Diff"));
					buf.newLine();
					
					// This is HashMap iteration, so rows come out in no fixed order.
					for(Map.Entry<String, TableSummaryDiff> entry :tableVsSummary.entrySet())
					{
						TableSummaryDiff tableSummary = entry.getValue();
						buf.write(String.format(format, entry.getKey(),tableSummary.getColumnDiff(),
								tableSummary.getPkDiff(),tableSummary.getIndexDiff(),
								tableSummary.getUniqueKeyDiff(),tableSummary.getForeignKeyDiff(),
								tableSummary.getPkValueDiff(),tableSummary.getValueDiff()));
						buf.newLine();
					}
					// The lists print in List.toString form, such as "[orders, items]", or "[]"
					// when nothing is missing.
					buf.write("Tables missing in source = "+tableMissingInSource);
					buf.newLine();
					buf.write("Tables missing in Destination = "+tableMissingInDest);
					buf.newLine();

				}
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE,"Exception occurred while writing diff to file",e); 
			}
			// Set even after an IOException, so the write is attempted only once.
			summaryWritten = true;
		}
	}
	
	public TableSummaryDiff getDiff(SchemaDiff schemaDiff, TableSummaryDiff tableSummary) { 
        
		// Each listed type adds one to exactly one counter; for example, an EXTRA_FOREIGNKEY and
		// an FK_DELETE_RULE diff on one table leave foreignKeyDiff at 2.
		switch (schemaDiff.getDiffType()) {
        case PRIMARY_KEY_COLUMNS:
        case PRIMARY_KEY_NAME:
        case IS_PK_EXISTS:
        	tableSummary.setPkDiff(tableSummary.getPkDiff()+1);
            break;
        case IS_UNIQUE_KEY_EXISTS:
        case MISSING_UNIQUEKEY:
        case EXTRA_UNIQUEKEY:
        case UK_COLUMNS:
        	tableSummary.setUniqueKeyDiff(tableSummary.getUniqueKeyDiff()+1);
            break;
        case IS_INDEX_EXISTS:
        case EXTRA_INDEXKEY:
        case MISSING_INDEXKEY:
        case INDEX_COLUMNS:       
        case FK_INTERNAL_INDEX_COLUMNS:
        case MISSING_FK_INTERNAL_INDEXKEY:
        case FK_INTERNAL_INDEX_EXISTS:
        	tableSummary.setIndexDiff(tableSummary.getIndexDiff()+1);
            break;
        case FK_REFERENCE_COLUMNS_DIFFER:
        case FK_LOCAL_COLUMNS_DIFFER:
        case EXTRA_FOREIGNKEY:
        case MISSING_FOREIGNKEY:
        case FK_DELETE_RULE:
        case FK_COLUMNS:
        case FK_PARENT_TABLE:
        case IS_FK_EXISTS:  
        	tableSummary.setForeignKeyDiff(tableSummary.getForeignKeyDiff()+1);
            break;
        // Column
        case COLUMN_DATA_TYPE:
        case COLUMN_DEFAULT_VALUE:
        case COLUMN_MAX_SIZE:
        case COLUMN_NULLABLE:
        case COLUMN_PRECISION:
        case COLUMN_POSITION:
        case MISSING_COLUMN:
        case EXTRA_COLUMN:
        case IS_COLUMN_EXISTS:
        	tableSummary.setColumnDiff(tableSummary.getColumnDiff()+1);
            break;
        default:
            // Any other type is taken as a whole-table absence. A source of "true", in any case,
            // adds the table to tableMissingInDest and anything else adds it to
            // tableMissingInSource. Null keeps the table out of the counter rows.
            if(schemaDiff.getSource().equalsIgnoreCase("true"))
            	tableMissingInDest.add(schemaDiff.getTable());
            else
            	tableMissingInSource.add(schemaDiff.getTable());
            return null;            
        }
        
        return tableSummary;
    }

	@SuppressWarnings("incomplete-switch")
	public TableSummaryDiff getDiff(DataDiff dataDiff, TableSummaryDiff tableSummary) {
		DataDiffType diffType = dataDiff.getDiffType();

		// Value diff
		if(diffType ==DataDiffType.VALUE_NOT_EQUAL
				||diffType ==DataDiffType.VALUE_NOT_PRESENT_IN_DESTINATION
				||diffType ==DataDiffType.VALUE_NOT_PRESENT_IN_SOURCE){
			
			// All three value-level kinds share the valueDiff column.
			tableSummary.setValueDiff(tableSummary.getValueDiff()+1);
		}
		else if(diffType ==DataDiffType.PRIMARY_KEYS_DIFFERENT){
			tableSummary.setPkValueDiff(tableSummary.getPkValueDiff()+1);
		}
		else if(compareOnlyData){
			// Missing tables and columns are taken from data diffs only in data-only mode. Types
			// not named here leave the summary unchanged, but it is still stored, giving a row of
			// zeros.
			switch (diffType) {
			case TABLE_NOT_PRESENT_IN_DESTINATION : 
				tableMissingInDest .add(dataDiff.getTable());
				return null; 
			case TABLE_NOT_PRESENT_IN_SOURCE :
				tableMissingInSource.add(dataDiff.getTable());
				return null; 
			case COLUMN_NOT_PRESENT_IN_SOURCE:
			case COLUMN_NOT_PRESENT_IN_DESTINATION:
				tableSummary.setColumnDiff(tableSummary.getColumnDiff()+1);
				break;
			}
		}else
		{
			// In other modes the remaining data diff types are ignored and nothing is stored.
			return null;
		}

		return  tableSummary;
	}
}
