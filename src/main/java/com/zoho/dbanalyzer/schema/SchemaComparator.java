package com.zoho.dbanalyzer.schema;

/**
 * Compares the schemas of the source and destination and writes the differences.
 */
public interface SchemaComparator {

	void compareSchemas() throws Exception;
}
