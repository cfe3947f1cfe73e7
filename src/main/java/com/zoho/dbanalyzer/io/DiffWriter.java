/*
 * Contract for diff sinks: writeDiffToFile takes single diffs, the addPending methods flush what
 * is still buffered, and a shared yyyyMMdd-HHmmss local-time stamp names the output files.
 */
package com.zoho.dbanalyzer.io;

import com.zoho.dbanalyzer.model.diff.Diff;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public interface DiffWriter
{
    void writeDiffToFile(Diff diff);
    void addPendingSchemaDiffsToFile();
    void addPendingDataDiffsToFile();
    default String getCurrentDateAsString()
    {
        DateTimeFormatter timeStampPattern = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
        return timeStampPattern.format(LocalDateTime.now());
    }
}
