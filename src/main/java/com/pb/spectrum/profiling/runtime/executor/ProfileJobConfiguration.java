/*
 * Serializable bundle of what a profiling job needs for one table: the table, its source
 * configuration, the model store name and two string-to-string maps. Every field starts null and
 * is set through a setter that neither copies nor checks its argument, so callers share the
 * objects they pass in.
 */
package com.pb.spectrum.profiling.runtime.executor;

import com.pb.spectrum.profiling.api.SourceConfig;
import com.pb.spectrum.profiling.api.Table;

import java.io.Serializable;
import java.util.Map;

public class ProfileJobConfiguration implements Serializable {

    /**
     * Serializing a configuration fails with NotSerializableException when a non-null Table or
     * SourceConfig held here is not itself serializable.
     */
    private Table table;

    private SourceConfig sourceConfig;

    private String modelStoreName;

    /**
     * The map is stored by reference, so later changes to the caller's map show up here.
     */
    private Map<String, String> locationsMap;

    private Map<String, String> locationsSchemaMap;

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public SourceConfig getSourceConfig() {
        return sourceConfig;
    }

    public void setSourceConfig(SourceConfig sourceConfig) {
        this.sourceConfig = sourceConfig;
    }

    public String getModelStoreName() {
        return modelStoreName;
    }

    public void setModelStoreName(String modelStoreName) {
        this.modelStoreName = modelStoreName;
    }

    public Map<String, String> getLocationsMap() {
        return locationsMap;
    }

    public void setLocationsMap(Map<String, String> locationsMap) {
        this.locationsMap = locationsMap;
    }

    public Map<String, String> getLocationsSchemaMap() {
        return locationsSchemaMap;
    }

    public void setLocationsSchemaMap(Map<String, String> locationsSchemaMap) {
        this.locationsSchemaMap = locationsSchemaMap;
    }
}
