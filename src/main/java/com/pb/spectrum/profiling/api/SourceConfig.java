/*
 * Abstract base of the three source kinds. Jackson picks the subclass from the JSON property
 * "type", which is "file", "connection" or "model", and fills in the shared data source, its type
 * and its list of tables.
 */
package com.pb.spectrum.profiling.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so payloads may carry
 * extra fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = FileSourceConfig.class, name = "file"),
        @JsonSubTypes.Type(value = ConnectionSourceConfig.class, name = "connection"),
        @JsonSubTypes.Type(value = ModelSourceConfig.class, name = "model")
})
public abstract class SourceConfig implements Serializable {

    private String dataSource;

    private String dataSourceType;

    // Null until set; the getter hands back the list itself, so callers share it and can change
    // it.
    private List<Table> tables;

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public List<Table> getTables() {
        return tables;
    }

    public void setTables(List<Table> tables) {
        this.tables = tables;
    }
}
