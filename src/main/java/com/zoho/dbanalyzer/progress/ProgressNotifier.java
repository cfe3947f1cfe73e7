package com.zoho.dbanalyzer.progress;

/**
 * Tells the user how a run is going.
 */
public interface ProgressNotifier {

    /**
     * Prints the message when this notifier's mode is the given mode.
     */
    void printMessage(ProgressNotifierMode mode, String message);

    /**
     * Reports that a table has been compared.
     */
    void updateProgress(String table);
}
