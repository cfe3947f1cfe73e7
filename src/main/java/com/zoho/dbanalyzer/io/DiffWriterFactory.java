/*
 * Picks a DiffWriter from an output extension and a format name, both matched without regard to
 * case.
 */
package com.zoho.dbanalyzer.io;

public class DiffWriterFactory
{
    public DiffWriter getFileWriter(String fileWriterFormat, String diffFilePath, String fileExtension)
    {
        // Only a json extension yields a JSON writer; a null or any other extension falls through
        // to the text writers.
        if (fileExtension != null && fileExtension.equalsIgnoreCase("json")) {
            if (fileWriterFormat != null) {
                if (fileWriterFormat.equalsIgnoreCase("table")) {
                    return new TableJsonDiffWriterImpl(diffFilePath);
                } else if (fileWriterFormat.equalsIgnoreCase("summary")) {
                    return new SummaryJsonDiffWriterImpl(diffFilePath);
                }
            }
            return new DefaultJsonDiffWriterImpl(diffFilePath);
        }
        // serialize is recognised only here, so a json extension with that format gets the default
        // JSON writer; a null or unknown format ends at the default writer for its extension.
        if (fileWriterFormat != null) {
            if (fileWriterFormat.equalsIgnoreCase("table")) {
                return new TableTextDiffWriterImpl(diffFilePath);
            } else if (fileWriterFormat.equalsIgnoreCase("summary")) {
                return new SummaryTextDiffWriterImpl(diffFilePath);
            } else if (fileWriterFormat.equalsIgnoreCase("serialize")) {
                return new DiffStore();
            }
        }
        return new DefaultTextDiffWriterImpl(diffFilePath);
    }
}
