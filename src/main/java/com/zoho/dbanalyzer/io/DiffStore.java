package com.zoho.dbanalyzer.io;

import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.diff.Diff;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every diff in memory, in the order found, for a program that runs the comparison itself
 * (the "serialize" format). Nothing is written to a file.
 */
public class DiffStore implements DiffWriter, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<SchemaDiff> schemaDiffs = new ArrayList<>();

    private final List<DataDiff> dataDiffs = new ArrayList<>();

    @Override
    public synchronized void writeDiffToFile(Diff diff) {
        if (diff instanceof SchemaDiff) {
            schemaDiffs.add((SchemaDiff) diff);
        } else if (diff instanceof DataDiff) {
            dataDiffs.add((DataDiff) diff);
        }
    }

    @Override
    public void addPendingSchemaDiffsToFile() {
    }

    @Override
    public void addPendingDataDiffsToFile() {
    }

    public List<SchemaDiff> getSchemaDiffs() {
        return schemaDiffs;
    }

    public List<DataDiff> getDataDiffs() {
        return dataDiffs;
    }
}
