/*
 * Holds one schema-level diff that cannot change once built. The constructor sets only the name,
 * the kind and the two side values, so the table and module inherited from Diff stay null until a
 * caller sets them, as the table-missing report does.
 */
package com.zoho.dbanalyzer.model.diff;

import com.zoho.dbanalyzer.model.SchemaDiffType;

/**
 * One schema difference: the named column, key or index and its value on each side.
 */
public class SchemaDiff extends Diff {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final SchemaDiffType diffType;

    /**
     * The side values are strings, for example "true" and "false" for table existence.
     */
    private final String source;

    private final String destination;

    public SchemaDiff(String name, SchemaDiffType diffType, String source, String destination) {
        this.name = name;
        this.diffType = diffType;
        this.source = source;
        this.destination = destination;
    }

    public String getName() {
        return name;
    }

    public SchemaDiffType getDiffType() {
        return diffType;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }
}
