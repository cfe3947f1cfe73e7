package com.zoho.dbanalyzer;

import com.zoho.dbanalyzer.config.DBAnalyzerConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.stream.Stream;

/**
 * Makes the test databases on the local PostgreSQL and MariaDB, with a connection properties file
 * for each, and reads the diff files a run leaves.
 */
public final class TestDatabases {

    private TestDatabases() {
    }

    /** Creates the PostgreSQL database anew, runs the statements in it and returns its properties file. */
    public static String postgres(Path dir, String name, String... statements) throws Exception {
        String server = "jdbc:postgresql://127.0.0.1:5432/";
        run(server + "postgres", "postgres", "DROP DATABASE IF EXISTS " + name + " WITH (FORCE)", "CREATE DATABASE " + name);
        run(server + name, "postgres", statements);
        return properties(dir, name, server + name, "postgres");
    }

    /** Creates the MariaDB database anew, runs the statements in it and returns its properties file. */
    public static String mariadb(Path dir, String name, String... statements) throws Exception {
        String server = "jdbc:mysql://127.0.0.1:3306/";
        run(server, "root", "DROP DATABASE IF EXISTS " + name, "CREATE DATABASE " + name);
        run(server + name, "root", statements);
        return properties(dir, name, server + name, "root");
    }

    private static void run(String url, String user, String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, user, "");
                Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    private static String properties(Path dir, String name, String url, String user) throws IOException {
        Path file = dir.resolve(name + ".properties");
        Files.writeString(file, "jdbcUrl=" + url + "\nusername=" + user + "\npassword=\n");
        return file.toString();
    }

    public static DBAnalyzerConfig config(Path baseDir, String srcType, String srcProperties, String destType,
            String destProperties, String compare, String format, String extension) throws Exception {
        return new DBAnalyzerConfig.ConfigBuilder().setSourceDB(srcType).setSourceDBParamsPath(srcProperties)
                .setDestDB(destType).setDestDBParamsPath(destProperties).setCompare(compare)
                .setFileWriterFormat(format).setFileExtension(extension).setBaseDir(baseDir.toString()).build();
    }

    /** Writes baseDir/conf/fileName. */
    public static void conf(Path baseDir, String fileName, String content) throws IOException {
        Files.createDirectories(baseDir.resolve("conf"));
        Files.writeString(baseDir.resolve("conf").resolve(fileName), content);
    }

    /** The content of the one file in dir whose name starts with prefix. */
    public static String diffFile(Path dir, String prefix) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            Path file = files.filter(path -> path.getFileName().toString().startsWith(prefix)).findFirst()
                    .orElseThrow(() -> new AssertionError("no " + prefix + " file in " + dir));
            return Files.readString(file);
        }
    }
}
