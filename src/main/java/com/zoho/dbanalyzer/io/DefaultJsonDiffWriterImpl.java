/*
 * Collects schema and data diffs in memory and appends them in batches to two JSON files in a
 * given directory, one per kind, each through its own JsonDiffWriter. writeDiffToFile buffers both
 * lists and flushes them together once they hold 1000 entries in total. The addPending methods
 * write what remains and then close the matching writer, so they belong after the last
 * writeDiffToFile call.
 */
package com.zoho.dbanalyzer.io;

import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.diff.Diff;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultJsonDiffWriterImpl implements DiffWriter
{
    private static final Logger LOGGER = Logger.getLogger(DefaultJsonDiffWriterImpl.class.getName());
    private final List<Diff> dataDifferences = new ArrayList<>();
    private final List<Diff> schemaDifferences = new ArrayList<>();
    private final String schemaFileName;
    private final String dataFileName;
    private final JsonDiffWriter dataFileWriter;
    private final JsonDiffWriter schemaFileWriter;

    /**
     * Creates the directory if needed and takes a single timestamp, so the schemadiff and datadiff
     * file names always share the same stamp.
     */
    public DefaultJsonDiffWriterImpl(String diffFileDirPath) {
        new File(diffFileDirPath).mkdirs();
        String date = getCurrentDateAsString();
        schemaFileName = diffFileDirPath + File.separator + "schemadiff-" + date + ".json";
        dataFileName = diffFileDirPath + File.separator + "datadiff-" + date + ".json";
        dataFileWriter = new JsonDiffWriter();
        schemaFileWriter = new JsonDiffWriter();
    }

    @Override
    public synchronized void writeDiffToFile(Diff diff)
    {
        // Diffs of any other type are neither stored nor counted, so they are dropped.
        if(diff instanceof SchemaDiff) {
            schemaDifferences.add(diff);
        } else if(diff instanceof DataDiff) {
            dataDifferences.add(diff);
        }
        // An equality check works because both lists are cleared whenever the total reaches 1000;
        // for example, 700 schema and 300 data diffs are written together on the thousandth
        // accepted call.
        if(schemaDifferences.size()+dataDifferences.size() == 1000) {
            if (schemaDifferences.size() > 0) {
                writeSchemaDiffToFile(schemaDifferences);
                schemaDifferences.clear();
            }
            if (dataDifferences.size() > 0) {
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
        closeWriter(schemaFileWriter);
    }

    @Override
    public void addPendingDataDiffsToFile()
    {
        writeDataDiffToFile(dataDifferences);
        dataDifferences.clear();
        closeWriter(dataFileWriter);
    }

    private void writeDataDiffToFile(List<Diff> differences)
    {
        File diffFile = new File(dataFileName);
        // Each batch write first makes sure the file exists; the file is created only once.
        createNewFile(diffFile, dataFileWriter);
        LOGGER.info("Going to write data diff in the location:: " + diffFile.getAbsolutePath());
        // An IOException stops the rest of this batch and is only logged; the caller still clears
        // the list.
        try {
            for(Diff d: differences) {
                dataFileWriter.write(diffFile.getAbsolutePath(), d);
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while writing differences to file", e);
        }
    }

    private void writeSchemaDiffToFile(List<Diff> differences)
    {
        File diffFile = new File(schemaFileName);
        createNewFile(diffFile, schemaFileWriter);
        LOGGER.info("Going to write schema diff in the location:: " + schemaFileName);
        try {
            for(Diff diff: differences) {
                schemaFileWriter.write(diffFile.getAbsolutePath(), diff);
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while writing differences to file", e);
        }
    }

    private void createNewFile(File diffFile, JsonDiffWriter fileWriter) {
        try {
            if (!diffFile.exists()) {
                diffFile.createNewFile();
                // A null diff is passed to the writer only on the call that creates the file,
                // before any real diff is written.
                fileWriter.write(diffFile.getAbsolutePath(), null);
            }
        }  catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while writing diff to file " + diffFile.getAbsolutePath(), e);
        }
    }

    private void closeWriter(JsonDiffWriter fileWriter) {
        try {
            fileWriter.close();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while closing writer", e);
        }
    }
}
