/*
 * Holds the shared settings section of the input configuration, bound by Gson, whose
 * SerializedName annotations map hyphenated keys such as "worker-pool-size" onto these fields.
 */
package com.zoho.dbanalyzer.model.input;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class Common {

    /**
     * Boxed types stay null when the key is absent, so callers can tell "not set" apart from false
     * or 0.
     */
    @SerializedName("load-metadata-from-dd-xml")
    private Boolean loadMetadataFromDdXml;

    /**
     * Has no SerializedName, so Gson binds it from the key "table".
     */
    private Table table;

    @SerializedName("worker-pool-size")
    private Integer workerPoolSize;

    @SerializedName("db-specific-handler")
    private String dbSpecificHandler;

    /**
     * Filled only through setAdditionalProperty in the code shown; the getter returns this same
     * map, so changes made through it change this object.
     */
    private Map<String, Object> additionalProperties = new HashMap<>();

    public Boolean getLoadMetadataFromDdXml() {
        return loadMetadataFromDdXml;
    }

    public void setLoadMetadataFromDdXml(Boolean loadMetadataFromDdXml) {
        this.loadMetadataFromDdXml = loadMetadataFromDdXml;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public Integer getWorkerPoolSize() {
        return workerPoolSize;
    }

    public void setWorkerPoolSize(Integer workerPoolSize) {
        this.workerPoolSize = workerPoolSize;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        // Put replaces any earlier value stored under the same name.
        this.additionalProperties.put(name, value);
    }

    public String getDbSpecificHandler() {
        return dbSpecificHandler;
    }

    public void setDbSpecificHandler(String dbSpecificHandler) {
        this.dbSpecificHandler = dbSpecificHandler;
    }
}
