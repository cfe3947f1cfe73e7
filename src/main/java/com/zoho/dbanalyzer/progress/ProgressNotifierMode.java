package com.zoho.dbanalyzer.progress;

/**
 * What the console shows during a run: the per-table messages or a progress line per table.
 */
public enum ProgressNotifierMode {
    VERBOSE, PROGRESS;

    /**
     * Matches the name ignoring case; null gives PROGRESS and an unknown name throws
     * IllegalArgumentException.
     */
    public static ProgressNotifierMode getProgressNotifierMode(String mode) {
        if (mode == null) {
            return PROGRESS;
        }
        for (ProgressNotifierMode notifierMode : values()) {
            if (notifierMode.name().equalsIgnoreCase(mode)) {
                return notifierMode;
            }
        }
        throw new IllegalArgumentException("Unknown console mode " + mode + ", expected verbose or progress");
    }
}
