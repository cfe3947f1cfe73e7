/*
 * Checks that the JSON diff writers each leave one JSON array per file. JsonDiffWriter is driven
 * directly, with writes to several paths interleaved, and the writer DiffWriterFactory gives for
 * "default" and "JSON" is filled with many data diffs. jsonFile reads back the first file in a
 * directory whose name starts with a prefix and parses it as an array. All reads happen only after
 * close or after the pending diffs are added.
 */
package com.zoho.dbanalyzer.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.SchemaDiffType;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiffWritersTest {

    private static JsonArray jsonFile(Path dir, String prefix) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            // get() throws when no file matches the prefix, which fails the test.
            return JsonParser.parseString(Files.readString(files.filter(path -> path.getFileName().toString().startsWith(prefix))
                    .findFirst().get())).getAsJsonArray();
        }
    }

    @Test
    void jsonWriterKeepsOneArrayPerFile(@TempDir Path dir) throws Exception {
        JsonDiffWriter writer = new JsonDiffWriter();
        // Writing null adds no element: a.json ends up holding only the two diffs written later.
        writer.write(dir.resolve("a.json").toString(), null);
        writer.write(dir.resolve("a.json").toString(), new DataDiff("t", DataDiffType.PRIMARY_KEYS_DIFFERENT));
        // Writes to a.json and b.json interleave, yet each file keeps its own array; the fields
        // follow the order shown, and null fields are left out.
        writer.write(dir.resolve("b.json").toString(), new SchemaDiff("c", SchemaDiffType.IS_COLUMN_EXISTS, "true", null));
        writer.write(dir.resolve("a.json").toString(), new DataDiff("u", new StringBuilder("1_A"), DataDiffType.VALUE_NOT_EQUAL, "c", "x", "y"));
        // A file that only ever receives null still becomes an empty array.
        writer.write(dir.resolve("empty.json").toString(), null);
        writer.close();
        assertEquals("[{\"diffType\":\"PRIMARY_KEYS_DIFFERENT\",\"table\":\"t\"},{\"primaryKey\":\"1_A\",\"diffType\":\"VALUE_NOT_EQUAL\",\"column\":\"c\","
                + "\"sourceValue\":\"x\",\"destValue\":\"y\",\"table\":\"u\"}]", jsonFile(dir, "a.json").toString());
        assertEquals("[{\"name\":\"c\",\"diffType\":\"IS_COLUMN_EXISTS\",\"source\":\"true\"}]", jsonFile(dir, "b.json").toString());
        assertEquals("[]", jsonFile(dir, "empty.json").toString());
    }

    @Test
    void defaultJsonWriterStaysValidAcrossBatches(@TempDir Path dir) throws Exception {
        DiffWriter writer = new DiffWriterFactory().getFileWriter("default", dir.resolve("diff").toString(), "JSON");
        // 1500 data diffs, with primary keys 0 to 1499.
        for (int i = 0; i < 1500; i++) {
            writer.writeDiffToFile(new DataDiff("t", new StringBuilder(String.valueOf(i)), DataDiffType.VALUE_NOT_EQUAL, "c", "a", "b"));
        }
        writer.writeDiffToFile(new SchemaDiff("c", SchemaDiffType.IS_COLUMN_EXISTS, "true", "false"));
        writer.addPendingSchemaDiffsToFile();
        writer.addPendingDataDiffsToFile();
        JsonArray data = jsonFile(dir.resolve("diff"), "datadiff-");
        assertEquals(1500, data.size());
        // The last element carries key 1499, so the array keeps write order and no diff is lost.
        assertEquals("1499", data.get(1499).getAsJsonObject().get("primaryKey").getAsString());
        assertEquals(1, jsonFile(dir.resolve("diff"), "schemadiff-").size());
    }
}
