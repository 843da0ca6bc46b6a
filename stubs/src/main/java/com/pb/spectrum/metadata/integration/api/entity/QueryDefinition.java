// Stand-in for the metadata service's query: the SQL text and the columns it returns.
package com.pb.spectrum.metadata.integration.api.entity;

import java.util.List;

public class QueryDefinition {

    private String query;
    private List<String> outputColumns;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public List<String> getOutputColumns() {
        return outputColumns;
    }

    public void setOutputColumns(List<String> outputColumns) {
        this.outputColumns = outputColumns;
    }
}
