/*
 * Collects schema and data diffs in memory and appends them as fixed-width text rows to two .txt
 * files in a given directory. writeDiffToFile buffers both lists and flushes them together once
 * they hold 1000 entries in total, and the addPending methods write whatever remains. Every write
 * opens its file in append mode and closes it again, so no writer is kept open between calls.
 */
package com.zoho.dbanalyzer.io;

import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.diff.Diff;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultTextDiffWriterImpl implements DiffWriter
{
    private static final Logger LOGGER = Logger.getLogger(DefaultTextDiffWriterImpl.class.getName());
    private final List<Diff> dataDifferences = new ArrayList<>();
    private final List<Diff> schemaDifferences = new ArrayList<>();
    private final String schemaFileName;
    private final String dataFileName;

    /**
     * Creates the directory if needed; each file name carries a yyyyMMdd-HHmmss stamp taken by a
     * separate call.
     */
    public DefaultTextDiffWriterImpl(String diffFileDirPath) {
        new File(diffFileDirPath).mkdirs();
        schemaFileName = diffFileDirPath + File.separator + "schemadiff-" + getCurrentDateAsString() + ".txt";
        dataFileName = diffFileDirPath + File.separator + "datadiff-" + getCurrentDateAsString() + ".txt";
    }

    @Override
    public synchronized void writeDiffToFile(Diff diff)
    {
        if(diff instanceof SchemaDiff) {
            schemaDifferences.add(diff);
        } else if(diff instanceof DataDiff) {
            dataDifferences.add(diff);
        }
        // An equality check works because reaching 1000 always clears both lists; for example, 600
        // schema and 400 data diffs are flushed on the thousandth accepted call, while diffs of
        // other types never count.
        if(schemaDifferences.size()+dataDifferences.size() == 1000) {
            if (!schemaDifferences.isEmpty()) {
                writeSchemaDiffToFile(schemaDifferences);
                schemaDifferences.clear();
            }
            if (!dataDifferences.isEmpty()) {
                writeDataDiffToFile(dataDifferences);
                dataDifferences.clear();
            }
        }
    }

    @Override
    public void addPendingSchemaDiffsToFile()
    {
        writeSchemaDiffToFile(schemaDifferences);
        schemaDifferences.clear();
    }

    @Override
    public void addPendingDataDiffsToFile()
    {
        writeDataDiffToFile(dataDifferences);
        dataDifferences.clear();
    }

    private void writeDataDiffToFile(List<Diff> differences)
    {
        // Six left-justified columns padded to 20, 25, 25, 35, 20 and 20 characters, each followed
        // by a space, ending in a newline.
        String format = "%-20s %-25s %-25s %-35s %-20s %-20s \n";
        File diffFile = new File(dataFileName);
        try {
            // createNewFile returns true only when it made the file, so the header and a following
            // blank line are written once per file.
            if (diffFile.createNewFile()) {
                try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFile, true))) {
                    buf.write(String.format(format, "TableName", "DiffType", "Primary Key", "Column Name", "Source", "Destination"));
                    buf.write("\n");
                }
            }
            LOGGER.info("Going to write data diff in the location:: " + diffFile.getAbsolutePath());
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFile, true))) {
                for (Diff difference : differences) {
                    // The cast holds because writeDiffToFile puts only DataDiff instances into
                    // this list.
                    DataDiff dataDiff = (DataDiff) difference;
                    buf.write(String.format(format, difference.getTable(), dataDiff.getDiffType(), dataDiff.getPrimaryKey(), dataDiff.getColumn(), dataDiff.getSourceValue(), dataDiff.getDestValue()));
                }
                buf.flush();
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while writing differences to file", e);
        }
    }

    private void writeSchemaDiffToFile(List<Diff> differences)
    {
        String format = "%-20s %-25s %-25s %-35s %-20s %-20s \n";
        File diffFile = new File(schemaFileName);
        try {
            if (diffFile.createNewFile()) {
                try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFile, true))) {
                    buf.write(String.format(format, "Module", "TableName", "DiffType", "Name", "Source", "Destination"));
                    buf.write("\n");
                }
            }
            LOGGER.info("Going to write schema diff in the location:: " + diffFile.getAbsolutePath());
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(diffFile, true))) {
                for (Diff difference : differences) {
                    // Only SchemaDiff instances reach this list; module and table come from the
                    // Diff base type.
                    SchemaDiff dataDiff = (SchemaDiff) difference;
                    buf.write(String.format(format, difference.getModule(), difference.getTable(),
                        dataDiff.getDiffType(), dataDiff.getName(), dataDiff.getSource(), dataDiff.getDestination()));
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while writing diff to file", e);
        }
    }
}
