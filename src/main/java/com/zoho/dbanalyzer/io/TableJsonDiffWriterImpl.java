/*
 * Writes every schema and data diff to per-table JSON files in a fresh date-stamped directory.
 * When both phases are finished, it packs that directory into a zip beside it and removes the
 * directory. writeDiffToFile buffers diffs in two lists and flushes both once they hold 1000
 * together. Each flush groups the diffs by table and writes them through a JsonDiffWriter to
 * "<table>.schema" or "<table>.data". addPendingSchemaDiffsToFile and addPendingDataDiffsToFile
 * flush what is left, close their writer and call zipDirectory, which acts only when both phases
 * are marked done.
 */
package com.zoho.dbanalyzer.io;

import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.diff.Diff;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TableJsonDiffWriterImpl implements DiffWriter {

	private static final Logger LOGGER = Logger.getLogger(TableJsonDiffWriterImpl.class.getName());

	private final List<Diff> dataDifferences;
	private final List<Diff> schemaDifferences;

	private final String diffFileDirPath;
	private final JsonDiffWriter dataFileWriter;
	private final JsonDiffWriter schemaFileWriter;

	/**
	 * Preset to true in the constructor for a phase that is not configured, so the other phase's
	 * completion alone triggers the zip.
	 */
	private boolean schemaWritten;
	private boolean dataWritten;
	private boolean zipped = false;

	public TableJsonDiffWriterImpl(String diffFileDirPath) {
		this.dataDifferences = new ArrayList<>();
		this.schemaDifferences = new ArrayList<>();
		this.diffFileDirPath = diffFileDirPath + File.separator + "diff-" + getCurrentDateAsString();
		// Removes any earlier directory with the same date-stamped name so that old per-table
		// files are not mixed in.
		TableJsonDiffWriterImpl.deleteDirectory(new File(this.diffFileDirPath));
		
		new File(this.diffFileDirPath).mkdirs();
		this.dataFileWriter = new JsonDiffWriter();
		this.schemaFileWriter = new JsonDiffWriter();

		this.schemaWritten = !DBAnalyzerConfig.isSchemaCompare();
		this.dataWritten = !DBAnalyzerConfig.isDataCompare();
	}

	@Override
	public synchronized void writeDiffToFile(Diff diff) {
		
		if (diff instanceof SchemaDiff) {
			this.schemaDifferences.add(diff);
		} else if (diff instanceof DataDiff) {
			this.dataDifferences.add(diff);
		}

		// Flush buffered diffs to disk in batches
		if (schemaDifferences.size() + this.dataDifferences.size() == 1000) {
			if (schemaDifferences.size() > 0) {
				writeSchemaDiffToFile(schemaDifferences);
				schemaDifferences.clear();
			}
			if (this.dataDifferences.size() > 0) {
				writeDataDiffToFile(dataDifferences);
				dataDifferences.clear();
			}
		}
	}

	@Override
	public void addPendingSchemaDiffsToFile() {
		// The remaining diffs are flushed and the writer closed before zipping is tried. Zipping
		// runs only on the call that finds both phase flags set.
		if (!schemaDifferences.isEmpty()) {
			writeSchemaDiffToFile(schemaDifferences);
			schemaDifferences.clear();
		}
		this.schemaWritten = true;
		try {
			schemaFileWriter.close();
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while closing writer",e); 
		}
		zipDirectory(new File(diffFileDirPath), diffFileDirPath + ".zip");
		
	}

	@Override
	public void addPendingDataDiffsToFile() {
		if (!dataDifferences.isEmpty()) {
			writeDataDiffToFile(dataDifferences);
			dataDifferences.clear();
		}
		this.dataWritten = true;

		try {
			dataFileWriter.close();
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while closing writer",e); 
		}
		zipDirectory(new File(diffFileDirPath), diffFileDirPath + ".zip");
	}

	private void writeDataDiffToFile(List<Diff> dataDifferences) {
		try {

			LOGGER.info("Going to write data diff in the location:: " + diffFileDirPath);
			// Groups the diffs by table name; for example, three diffs for "orders" and one for
			// "items" become two entries, giving orders.data and items.data.
			Map<String, List<Diff>> group = dataDifferences.stream().collect(Collectors.groupingBy(Diff::getTable));
			for (Map.Entry<String, List<Diff>> entry : group.entrySet()) {
				String diffFilePath = diffFileDirPath + File.separator + entry.getKey() + ".data";
				File diffFile = new File(diffFilePath);
				if (!diffFile.exists())
					diffFile.createNewFile();
				// An error on one table's file is logged and the loop moves on to the next table,
				// skipping that table's remaining diffs in this batch.
				try {
					for (Diff d : entry.getValue())
						dataFileWriter.write(diffFile.getAbsolutePath(), d);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,"Exception occurred while writing differences to file", e);
				}
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while writing diff to file", e);
		}
	}

	private void writeSchemaDiffToFile(List<Diff> schemaDifferences) {
		try {
			LOGGER.info("Going to write schema diff in the location:: " + diffFileDirPath);
			Map<String, List<Diff>> group = schemaDifferences.stream()
					.collect(Collectors.groupingBy(Diff::getTable));
			for (Map.Entry<String, List<Diff>> entry : group.entrySet()) {
				String diffFilePath = diffFileDirPath + File.separator + entry.getKey() + ".schema";
				File diffFile = new File(diffFilePath);
				if (!diffFile.exists()) {
					diffFile.createNewFile();
				}
				try {
					for (Diff d : entry.getValue()) {
						schemaFileWriter.write(diffFile.getAbsolutePath(), d);
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,"Exception occurred while writing differences to file", e);
				}
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while writing diff to file", e);
		}
	}

	// Zips the diff directory once both schema and data diffs are written, then removes the directory
	private synchronized void zipDirectory(File dir, String zipDirName) {
		if (!zipped && schemaWritten && dataWritten) {
			// Set before zipping, so the zip is attempted only once.
			this.zipped = true;
			try (FileOutputStream fos = new FileOutputStream(zipDirName); ZipOutputStream zos = new ZipOutputStream(fos);) {
				List<String> filesListInDir = new ArrayList<>();
				populateFilesList(dir, filesListInDir);
				for (String filePath : filesListInDir) {
					// The entry name is the path relative to dir, with the +1 dropping the
					// separator, so "/out/diff-X/orders.data" becomes "orders.data".
					ZipEntry ze = new ZipEntry(filePath.substring(dir.getAbsolutePath().length() + 1));
					zos.putNextEntry(ze);
					byte[] buffer = new byte[1024];
					int len;
					try (FileInputStream fis = new FileInputStream(filePath);) {
						while ((len = fis.read(buffer)) > 0) {
							zos.write(buffer, 0, len);
						}
					}
					zos.closeEntry();
				}
			} catch (IOException e) {
				// The directory is kept when zipping fails, so no diff is lost.
				LOGGER.log(Level.SEVERE,e.getMessage(),e);
				return;
			}
			// Reached only after every entry was written and the zip streams closed without an
			// exception.
			deleteDirectory(dir);
		}
	}

	private void populateFilesList(File dir, List<String> filesListInDir) throws IOException {
		File[] files = dir.listFiles();
		// listFiles returns null when dir is not a readable directory, and then nothing is added.
		if(files!=null) {
			for (File file : files) {
				if (file.isFile())
					filesListInDir.add(file.getAbsolutePath());
				else
					populateFilesList(file, filesListInDir);
			}
		}
	}

    private static void deleteDirectory(File file) {
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                // Contents go first because File.delete cannot remove a non-empty directory;
                // failed deletes are not reported.
                for (File subFile : files) {
                	if (subFile.isDirectory()) {
                		deleteDirectory(subFile);
                    }
                 // Delete each file
                    subFile.delete();
                }
            }
            // Delete the directory itself
            file.delete();
        }
    }

}
