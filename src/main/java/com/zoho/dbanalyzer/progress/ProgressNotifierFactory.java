/*
 * Builds console progress notifiers. Each notifier keeps the mode it was made with and prints a
 * free message only when the caller's mode equals it. In PROGRESS mode, each updateProgress call
 * prints a running count of compared tables.
 */
package com.zoho.dbanalyzer.progress;

import java.util.concurrent.atomic.AtomicInteger;

public class ProgressNotifierFactory {

    /**
     * @return a notifier printing to the console in the given mode
     */
    public ProgressNotifier getNotifier(ProgressNotifierMode mode) {
        return new ConsoleProgressNotifier(mode);
    }

    private static class ConsoleProgressNotifier implements ProgressNotifier {

        private final ProgressNotifierMode mode;

        /**
         * Counts updateProgress calls. incrementAndGet gives each call its own number (1, 2, 3 and
         * so on), even when several threads report at once.
         */
        private final AtomicInteger tablesDone = new AtomicInteger();

        ConsoleProgressNotifier(ProgressNotifierMode mode) {
            this.mode = mode;
        }

        @Override
        public void printMessage(ProgressNotifierMode messageMode, String message) {
            if (messageMode == mode) {
                System.out.println(message);
            }
        }

        @Override
        public void updateProgress(String table) {
            if (mode == ProgressNotifierMode.PROGRESS) {
                System.out.println("Compared " + tablesDone.incrementAndGet() + " table(s), last: " + table);
            }
        }
    }
}
