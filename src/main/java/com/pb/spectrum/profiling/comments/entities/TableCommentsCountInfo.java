/*
 * Comment counts for a table: an int total plus a map from a column key to that column's count.
 */
package com.pb.spectrum.profiling.comments.entities;

import java.io.Serializable;
import java.util.Map;

public class TableCommentsCountInfo implements Serializable {

    /**
     * Not derived from the columns map; callers set it separately.
     */
    private int count;

    private Map<String, Integer> columns;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Map<String, Integer> getColumns() {
        return columns;
    }

    public void setColumns(Map<String, Integer> columns) {
        this.columns = columns;
    }
}
