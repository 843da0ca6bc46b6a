/*
 * Comment counts for a model: a total plus a map from a string key to the per-table counts in
 * TableCommentsCountInfo.
 */
package com.pb.spectrum.profiling.comments.entities;

import java.io.Serializable;
import java.util.Map;

public class ModelCommentsCountInfo implements Serializable {

    /**
     * Nothing here ties this total to the table counts; it is whatever value the setter was given.
     */
    private int count;

    private Map<String, TableCommentsCountInfo> table;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Map<String, TableCommentsCountInfo> getTable() {
        return table;
    }

    public void setTable(Map<String, TableCommentsCountInfo> table) {
        this.table = table;
    }
}
