package com.zoho.dbanalyzer.config.parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Reads the bundled conf files and their overrides.
 */
public class InputReader {

	/**
	 * @return the bundled conf/fileName resource
	 */
	public String getDefaultInputContent(String fileName) throws IOException {
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("conf/" + fileName)) {
			if (in == null) {
				throw new IOException("Bundled conf file not found: conf/" + fileName);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * @return the file's content, or null when it does not exist
	 */
	public static String getOverriddenInputContent(String path) throws IOException {
		Path file = Paths.get(path);
		return Files.exists(file) ? Files.readString(file) : null;
	}
}
