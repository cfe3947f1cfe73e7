package com.zoho.dbanalyzer.utils;

import com.zoho.dbanalyzer.model.DBType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyFileUtil {

	/**
	 * Reads a connection properties file with HikariCP's keys (jdbcUrl, username, password, ...).
	 * Throws IllegalArgumentException when the path is null, the file is missing, jdbcUrl is absent
	 * or jdbcUrl is not of the DB type's driver.
	 */
	public static Properties validateAndReadDBProperties(DBType dbType, String path) throws IOException {
		if (path == null) {
			throw new IllegalArgumentException("Connection properties file path is not given for " + dbType);
		}
		File file = new File(path);
		if (!file.isFile()) {
			throw new IllegalArgumentException("Connection properties file not found: " + path);
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		String jdbcUrl = properties.getProperty("jdbcUrl");
		if (jdbcUrl == null) {
			throw new IllegalArgumentException("jdbcUrl is missing in " + path);
		}
		String prefix = dbType == DBType.MYSQL ? "jdbc:mysql:" : dbType == DBType.POSTGRES ? "jdbc:postgresql:" : "jdbc:sqlserver:";
		if (dbType != null && !jdbcUrl.startsWith(prefix)) {
			throw new IllegalArgumentException("jdbcUrl in " + path + " is not a " + dbType + " URL (" + prefix + ")");
		}
		return properties;
	}
}
