/*
 * Parses the command-line arguments as option/value pairs and checks that the four required
 * options are present. It then builds a DBAnalyzerConfig from them, runs one comparison through
 * DBPrePopulate and prints the directory the diff files went to. Any failure prints a single line
 * to stderr and exits with status 1.
 */
package com.zoho.dbanalyzer;

import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.config.DBPrePopulate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The command line: compares a source and a destination database and writes the diff files.
 */
public class DBAnalyzer {

	/**
	 * The first four names are taken as the required options, so new optional options must be
	 * added after them.
	 */
	private static final List<String> OPTIONS = Arrays.asList("--source-db", "--source-params", "--dest-db",
			"--dest-params", "--compare", "--format", "--extension", "--console-mode", "--base-dir");

	/**
	 * A view of the first four names: --source-db, --source-params, --dest-db and --dest-params.
	 */
	private static final List<String> REQUIRED_OPTIONS = OPTIONS.subList(0, 4);

	private static final String USAGE = "usage: --source-db TYPE --source-params FILE --dest-db TYPE --dest-params FILE"
			+ " [--compare schema|data] [--format default|table|summary] [--extension txt|json]"
			+ " [--console-mode verbose|progress] [--base-dir DIR]";

	public static void main(String[] args) {
		try {
			Map<String, String> options = new HashMap<>();
			// Arguments are read two at a time, so each option must be followed by its value. For
			// example, "--source-db mysql --dest-db" fails at i = 2 because i + 1 equals the
			// length. An option given twice keeps its last value.
			for (int i = 0; i < args.length; i += 2) {
				if (!OPTIONS.contains(args[i]) || i + 1 == args.length) {
					throw new IllegalArgumentException("Unknown option or missing value: " + args[i] + "; " + USAGE);
				}
				options.put(args[i], args[i + 1]);
			}
			for (String option : REQUIRED_OPTIONS) {
				if (!options.containsKey(option)) {
					throw new IllegalArgumentException("Missing required option " + option + "; " + USAGE);
				}
			}
			DBAnalyzerConfig config = new DBAnalyzerConfig.ConfigBuilder()
					.setSourceDB(options.get("--source-db"))
					.setSourceDBParamsPath(options.get("--source-params"))
					.setDestDB(options.get("--dest-db"))
					.setDestDBParamsPath(options.get("--dest-params"))
					.setCompare(options.get("--compare"))
					.setFileWriterFormat(options.get("--format"))
					.setFileExtension(options.get("--extension"))
					.setConsoleMode(options.get("--console-mode"))
					.setBaseDir(options.getOrDefault("--base-dir", System.getProperty("user.dir")))
					.build();
			new DBPrePopulate().compare(config);
			System.out.println("Diff files written to " + config.getDiffDirPath());
		} catch (Exception e) {
			// Usage errors print only their message; other exceptions print their toString, which
			// also names the exception class.
			System.err.println("db-analyzer: " + (e instanceof IllegalArgumentException ? e.getMessage() : e));
			System.exit(1);
		}
	}
}
