/*
 * Collects schema and data diffs in memory and writes them as fixed-width text tables, one file
 * per table, under a fresh subdirectory of the given path, then packs that subdirectory into a zip
 * file beside it. writeDiffToFile buffers each diff by kind and flushes both buffers when their
 * combined size reaches 1000. addPendingSchemaDiffsToFile and addPendingDataDiffsToFile flush what
 * remains and mark their side as done. The zip is built once, only after both sides are marked; a
 * side whose comparison is turned off in DBAnalyzerConfig counts as done from the start. After a
 * successful zip the subdirectory is deleted.
 */
package com.zoho.dbanalyzer.io;

import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.diff.Diff;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TableTextDiffWriterImpl implements DiffWriter {

    private static final Logger LOGGER = Logger.getLogger(TableTextDiffWriterImpl.class.getName());
    /**
     * Pending DataDiff entries not yet written; cleared after every flush.
     */
    private final List<Diff> dataDifferences = new ArrayList<>();
    /**
     * Pending SchemaDiff entries not yet written; cleared after every flush.
     */
    private final List<Diff> schemaDifferences = new ArrayList<>();
    private final String diffFileDirPath;
    /**
     * True once schema diffs need no more writing; zipping waits for this and dataWritten.
     */
    private boolean schemaWritten;
    private boolean dataWritten;

    /**
     * Set before the zip is written, so later calls never zip again, even if this attempt failed.
     */
    private boolean zipped = false;

    public TableTextDiffWriterImpl(String diffFileDirPath) {
        // For a base path "/out" the working directory becomes "/out/diff-" followed by the string
        // from getCurrentDateAsString; the zip later takes the same path plus ".zip".
        this.diffFileDirPath = diffFileDirPath + File.separator + "diff-" + getCurrentDateAsString();
        // Clears any directory left under the same name, so the per-table files below start empty
        // and get their header line again.
        deleteDirectory(new File(this.diffFileDirPath));
        new File(this.diffFileDirPath).mkdirs();
        // A disabled comparison never calls its pending-flush method, so its flag starts true and
        // zipping does not wait for it forever.
        this.schemaWritten = !DBAnalyzerConfig.isSchemaCompare();
        this.dataWritten = !DBAnalyzerConfig.isDataCompare();
    }

    /**
     * Add diffs in a list and add to file 1000 rows
     */
    @Override
    public synchronized void writeDiffToFile(Diff diff) {
        if (diff instanceof SchemaDiff) {
            schemaDifferences.add(diff);
        } else if (diff instanceof DataDiff) {
            dataDifferences.add(diff);
        }
        // An equality test is enough because both lists are cleared whenever the total reaches
        // 1000, so the total never goes past it; e.g. 600 schema plus 400 data diffs flush
        // together.
        if ((schemaDifferences.size() + dataDifferences.size()) == 1000) {
            writeSchemaDiffToFile(schemaDifferences);
            schemaDifferences.clear();
            writeDataDiffToFile(dataDifferences);
            dataDifferences.clear();
        }
    }

    /**
     * The method adds the pending diffs not written in file and converts folder into zip file
     */
    @Override
    public void addPendingSchemaDiffsToFile() {
        if (!schemaDifferences.isEmpty()) {
            writeSchemaDiffToFile(schemaDifferences);
            schemaDifferences.clear();
        }
        this.schemaWritten = true;
        // Only the later of the two pending-flush calls finds both flags true and actually builds
        // the zip.
        zipDirectory(new File(diffFileDirPath), diffFileDirPath + ".zip");
    }

    /**
     * The method adds the pending diffs not written in file and converts folder into zip file
     */
    @Override
    public void addPendingDataDiffsToFile() {
        if (!dataDifferences.isEmpty()) {
            writeDataDiffToFile(dataDifferences);
            dataDifferences.clear();
        }
        this.dataWritten = true;
        zipDirectory(new File(diffFileDirPath), diffFileDirPath + ".zip");
    }

    private void writeDataDiffToFile(List<Diff> differences) {
        try {
            LOGGER.info("Going to write data diff in the location:: " + diffFileDirPath);
            // Grouping by table lets each table's rows go to its own file; the order in which
            // tables are visited is not defined.
            Map<String, List<Diff>> group = differences.stream().collect(Collectors.groupingBy(Diff::getTable));
            String format = "%-20s %-25s %-25s %-35s %-20s %-20s \n";

            for (Map.Entry<String, List<Diff>> entry : group.entrySet()) {
                // The same file is appended to on every flush, so a table's rows from several
                // batches collect in one file.
                String diffFilePath = diffFileDirPath + File.separator + entry.getKey() + ".data";
                File diffFile = new File(diffFilePath);
                // The header is written only when the file is first created, so later batches
                // append rows under that one header.
                if (!diffFile.exists()) {
                    diffFile.createNewFile();
                    try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFilePath, true))) {
                        buf.write(String.format(format, "TableName", "DiffType", "Primary Key", "Column Name", "Source", "Destination"));
                        buf.write("\n");
                    }
                }
                try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFilePath, true))) {
                    for (Diff diff : entry.getValue()) {
                        // The cast holds because writeDiffToFile puts only DataDiff instances into
                        // this list.
                        DataDiff dataDiff = (DataDiff) diff;
                        buf.write(String.format(format, diff.getTable(), dataDiff.getDiffType(), dataDiff.getPrimaryKey(), dataDiff.getColumn(), dataDiff.getSourceValue(), dataDiff.getDestValue()));
                    }
                }
            }
        } catch (Exception e) {
            // The failure is logged and not rethrown, so the rest of this batch is skipped and the
            // caller still clears its list.
            LOGGER.log(Level.SEVERE, "Exception occurred while writing diff to file", e);
        }
    }

    private void writeSchemaDiffToFile(List<Diff> differences) {
        try {
            LOGGER.info("Going to write schema diff in the location:: " + diffFileDirPath);
            Map<String, List<Diff>> group = differences.stream().collect(Collectors.groupingBy(Diff::getTable));
            String format = "%-20s %-25s %-25s %-35s %-20s %-20s \n";
            for (Map.Entry<String, List<Diff>> entry : group.entrySet()) {
                // Schema rows go to "<table>.schema", with Module as the first column instead of
                // TableName.
                String diffFilePath = diffFileDirPath + File.separator + entry.getKey() + ".schema";
                File diffFile = new File(diffFilePath);
                if (!diffFile.exists()) {
                    diffFile.createNewFile();
                    try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFilePath, true))) {
                        buf.write(String.format(format, "Module", "TableName", "DiffType", "Name", "Source", "Destination"));
                        buf.write("\n");
                    }
                }
                try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFilePath, true))) {
                    for (Diff diff : entry.getValue()) {
                        SchemaDiff schemaDiff = (SchemaDiff) diff;
                        buf.write(String.format(format, diff.getModule(), diff.getTable(), schemaDiff.getDiffType(), schemaDiff.getName(), schemaDiff.getSource(), schemaDiff.getDestination()));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while writing diff to file", e);
        }
    }

    /**
     * Children are deleted before their parent because File.delete does not remove a non-empty
     * directory; failed deletes are ignored.
     */
    private static void deleteDirectory(File file) {
        if (file.exists()) {
            File[] files = file.listFiles();
            if (null != files) {
                for (File subFile : files) {
                    if (subFile.isDirectory()) {
                        deleteDirectory(subFile);
                    }
                    subFile.delete();
                }
            }
            file.delete();
        }
    }

    private synchronized void zipDirectory(File dir, String zipDirName) {
        // Both sides must be finished, and zipped keeps a second call from the other side from
        // zipping again.
        if (!zipped && schemaWritten && dataWritten) {
            this.zipped = true;
            try {
                try (FileOutputStream fos = new FileOutputStream(zipDirName);
                     ZipOutputStream zos = new ZipOutputStream(fos)) {
                    List<String> filesListInDir = new ArrayList<>();
                    populateFilesList(dir, filesListInDir);
                    //now zip all files
                    for (String filePath : filesListInDir) {
                        // Entry names are relative to dir: with dir "/out/diff-x", the file
                        // "/out/diff-x/t.data" becomes "t.data", and the +1 drops the separator.
                        ZipEntry ze = new ZipEntry(filePath.substring(dir.getAbsolutePath().length() + 1));
                        zos.putNextEntry(ze);
                        //read the file and write to ZipOutputStream
                        byte[] buffer = new byte[1024];
                        int len;
                        try (FileInputStream fis = new FileInputStream(filePath)) {
                            // Copies the file in chunks of up to 1024 bytes until read reports end
                            // of stream.
                            while ((len = fis.read(buffer)) > 0) {
                                zos.write(buffer, 0, len);
                            }
                        }
                        zos.closeEntry();
                    }
                }
            } catch (IOException e) {
                // The directory is kept when zipping fails, so no diff is lost.
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                return;
            }
            // Reached only after the zip stream closed without an IOException.
            deleteDirectory(dir);
        }
    }

    /**
     * Walks dir recursively and adds the absolute path of each regular file, so nested files end
     * up in the zip too.
     */
    private void populateFilesList(File dir, List<String> filesListInDir) throws IOException {
        File[] files = dir.listFiles();
        if (null != files) {
            for (File file : files) {
                if (file.isFile()) {
                    filesListInDir.add(file.getAbsolutePath());
                } else {
                    populateFilesList(file, filesListInDir);
                }
            }
        }
    }
}
