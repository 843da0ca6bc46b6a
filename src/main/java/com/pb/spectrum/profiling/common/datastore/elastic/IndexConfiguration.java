/*
 * Serializable pair of index name and index type, set either through the constructor or through
 * the setters.
 */
package com.pb.spectrum.profiling.common.datastore.elastic;

import java.io.Serializable;

public class IndexConfiguration implements Serializable {

    private String indexName;

    private String indexType;

    /**
     * The no-argument constructor lets serializers create an instance and fill it through the
     * setters; until then both fields stay null.
     */
    public IndexConfiguration() {
    }

    public IndexConfiguration(String indexName, String indexType) {
        this.indexName = indexName;
        this.indexType = indexType;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexType() {
        return indexType;
    }

    public void setIndexType(String indexType) {
        this.indexType = indexType;
    }
}
