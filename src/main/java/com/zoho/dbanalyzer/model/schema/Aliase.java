package com.zoho.dbanalyzer.model.schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The type aliases of db_aliases.conf, per DB type and type name.
 */
public class Aliase {

    private final Map<String, Map<String, List<String>>> aliases = new HashMap<>();

    public void addAlias(String dbType, String type, List<String> typeAliases) {
        aliases.computeIfAbsent(dbType, key -> new HashMap<>()).put(type, typeAliases);
    }
}
