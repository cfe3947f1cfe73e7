package com.zoho.dbanalyzer.io;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Writes values as the elements of one JSON array per file. The first write for a path opens the
 * file and begins its array; close ends and closes every open array.
 */
public class JsonDiffWriter {

    private final Gson gson = new Gson();

    private final Map<String, Writer> writers = new HashMap<>();

    /** Paths whose array already holds an element */
    private final Set<String> nonEmptyPaths = new HashSet<>();

    /**
     * Appends the value to the file's array; a null value only opens the file.
     */
    public synchronized void write(String filePath, Object value) throws IOException {
        Writer writer = writers.get(filePath);
        if (writer == null) {
            writer = new BufferedWriter(new FileWriter(filePath, StandardCharsets.UTF_8));
            writer.write("[");
            writers.put(filePath, writer);
        }
        if (value != null) {
            writer.write(nonEmptyPaths.add(filePath) ? "\n" : ",\n");
            gson.toJson(value, writer);
        }
    }

    public synchronized void close() throws IOException {
        for (Writer writer : writers.values()) {
            writer.write("\n]\n");
            writer.close();
        }
        writers.clear();
        nonEmptyPaths.clear();
    }
}
