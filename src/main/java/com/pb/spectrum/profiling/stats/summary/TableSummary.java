/*
 * Holds one table's entry in a model summary as filled by fetchSummaryForModel: its name,
 * configured column count, processed record count and row-level completeness results.
 */
package com.pb.spectrum.profiling.stats.summary;

import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;

import java.io.Serializable;

public class TableSummary implements Serializable {

    private String tableName;
    private int numOfColumns;
    private long numOfRecords;
    /**
     * Created eagerly and has no setter, so callers fill it through the getter with addResults and
     * setTotalRecordCount instead of replacing it.
     */
    private AggregationResults completenessKPI = new AggregationResultsImpl();

    private boolean hasMalformedRecords = true; // not computed; defaults to true

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public int getNumOfColumns() {
        return numOfColumns;
    }

    public void setNumOfColumns(int numOfColumns) {
        this.numOfColumns = numOfColumns;
    }

    public long getNumOfRecords() {
        return numOfRecords;
    }

    public void setNumOfRecords(long numOfRecords) {
        this.numOfRecords = numOfRecords;
    }

    public AggregationResults getCompletenessKPI() {
        return completenessKPI;
    }

    public boolean isHasMalformedRecords() {
        return hasMalformedRecords;
    }

    public void setHasMalformedRecords(boolean hasMalformedRecords) {
        this.hasMalformedRecords = hasMalformedRecords;
    }
}
