/*
 * Keeps a per-table tally of schema and data diffs and, once both comparison phases are done,
 * writes it as one JSON summary. Each writeDiffToFile call sends the diff to one of the two
 * getDiff overloads. These either add one to a counter on the table's TableSummaryDiff or record a
 * whole missing table on the shared DBSummaryDiff. addPendingSchemaDiffsToFile and
 * addPendingDataDiffsToFile each mark their phase finished and try to write; only the call that
 * finds both flags set produces the file, and it does so at most once.
 */
package com.zoho.dbanalyzer.io;

import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.diff.DBSummaryDiff;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.diff.Diff;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;
import com.zoho.dbanalyzer.model.diff.TableSummaryDiff;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SummaryJsonDiffWriterImpl implements DiffWriter {
	
	private static final Logger LOGGER = Logger.getLogger(SummaryJsonDiffWriterImpl.class.getName());
	/**
	 * Keyed by the lower-cased table name, so diffs for "Orders" and "ORDERS" add to the same
	 * summary.
	 */
	Map<String,TableSummaryDiff> tableVsSummary = new HashMap<>();
	private final boolean compareOnlyData;
	public boolean schemaWritten;
	public boolean dataWritten;
	public boolean summaryWritten = false;
	
	private final String summaryFileName;
	private final DBSummaryDiff summaryDiff;
	
	private final JsonDiffWriter summaryFileWriter;
	
	public SummaryJsonDiffWriterImpl(String diffFileDirPath) {
	
		// A phase that is not configured to run counts as already finished; with schema compare
		// off, the one addPendingDataDiffsToFile call is enough to write the summary.
		this.schemaWritten = !DBAnalyzerConfig.isSchemaCompare();
		this.dataWritten = !DBAnalyzerConfig.isDataCompare();
	
		// True only in data-only mode, where the data getDiff also counts missing tables and
		// columns instead of dropping them.
		this.compareOnlyData = DBAnalyzerConfig.isDataCompare() && !DBAnalyzerConfig.isSchemaCompare();	

		new File(diffFileDirPath).mkdirs();
		this.summaryFileName = diffFileDirPath + File.separator + "diff-summary-" + getCurrentDateAsString() + ".json";
		this.summaryFileWriter = new JsonDiffWriter();
		this.summaryDiff = new DBSummaryDiff();
	}

	@Override
	public synchronized void writeDiffToFile(Diff diff) {

		String tableName = diff.getTable().toLowerCase();
		
		TableSummaryDiff tableSummary = tableVsSummary.get(tableName);
		
		// The new summary is stored only if getDiff returns it, so a table seen only as missing
		// gets no counter entry, and a null result leaves any existing entry as it was.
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
	
	// Writes the summary once, after both schema and data diffs are complete
	private synchronized void writeSummaryToFile() {
		if (!summaryWritten && schemaWritten && dataWritten) {
			
			// The map values are copied in at write time, so every diff received before this call
			// is included.
			summaryDiff.setTableDiff(new ArrayList<TableSummaryDiff>(tableVsSummary.values()));
			
			File diffFile = new File(summaryFileName);
			try {
				diffFile.createNewFile();
				LOGGER.info("Going to write diff in the location:: "+summaryFileName);
				summaryFileWriter.write(diffFile.getAbsolutePath(),summaryDiff);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception occurred while writing differences to file",e); 
			}
			// Set even when the write failed, so later calls never retry and the writer is still
			// closed.
			summaryWritten = true;
			try {
				summaryFileWriter.close();
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE,"Exception occurred while closing writer",e); 
			}
		}
	}
	
	public TableSummaryDiff getDiff(SchemaDiff schemaDiff, TableSummaryDiff tableSummary) { 
        
		// Each listed type adds one to exactly one category; for example, two COLUMN_NULLABLE
		// diffs and one MISSING_INDEXKEY on a table end with columnDiff 2 and indexDiff 1.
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
            // lists the table as not in the destination, and anything else lists it as not in the
            // source. Null is returned so that no counters are kept for it.
            if(schemaDiff.getSource().equalsIgnoreCase("true"))
            	summaryDiff.addTablesNotInDestination(schemaDiff.getTable());
            else
            	summaryDiff.addTablesNotInSource(schemaDiff.getTable());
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
			
			// Unequal values and values present on one side only all add to the same valueDiff
			// counter.
			tableSummary.setValueDiff(tableSummary.getValueDiff()+1);
		}
		else if(diffType ==DataDiffType.PRIMARY_KEYS_DIFFERENT){
			tableSummary.setPkValueDiff(tableSummary.getPkValueDiff()+1);
		}
		else if(compareOnlyData){
			// Types not named in this switch fall through and return the summary unchanged, and
			// the caller still stores it, so the table can appear with all counts at zero.
			switch (diffType) {
			case TABLE_NOT_PRESENT_IN_DESTINATION:
				summaryDiff.addTablesNotInDestination(dataDiff.getTable());
				return null;
			case TABLE_NOT_PRESENT_IN_SOURCE :
				summaryDiff.addTablesNotInSource(dataDiff.getTable());
				return null; 
			case COLUMN_NOT_PRESENT_IN_SOURCE:
			case COLUMN_NOT_PRESENT_IN_DESTINATION:
				tableSummary.setColumnDiff(tableSummary.getColumnDiff()+1);
				break;
			}
		}else
		{
			// Outside data-only mode every other data diff type is dropped, and null tells the
			// caller to store nothing.
			return null;
		}

		return  tableSummary;
	}
}
