/*
 * Describes one table to profile: its name, its columns as Field objects, and a map of string
 * table properties.
 */
package com.pb.spectrum.profiling.api;

import com.pb.spectrum.iosdk.datasource.Field;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Table implements Serializable {

    private String name;

    private List<Field> columns;

    /**
     * Null until set; the getters return the list and the map as they are held, so callers share
     * and may change them.
     */
    private Map<String, String> tableProperties;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Field> getColumns() {
        return columns;
    }

    public void setColumns(List<Field> columns) {
        this.columns = columns;
    }

    public Map<String, String> getTableProperties() {
        return tableProperties;
    }

    public void setTableProperties(Map<String, String> tableProperties) {
        this.tableProperties = tableProperties;
    }
}
