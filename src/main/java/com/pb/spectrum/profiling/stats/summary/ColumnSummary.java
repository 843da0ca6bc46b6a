package com.pb.spectrum.profiling.stats.summary;

import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * ColumnSummary represents the summary metrics associated with a column.
 * </p>
 */
public class ColumnSummary implements Serializable
{
    private String columnName;
    private String columnType;
    /**
     * The KPI objects are created here and have no setters, so their getters never return null.
     * Callers fill them through the returned objects.
     */
    private AggregationResults completenessKPI = new AggregationResultsImpl();
    private AggregationResults uniquenessKPI = new AggregationResultsImpl();
    private AggregationResults detectedTypeKPI = new AggregationResultsImpl();
    private boolean containsOutliers;
    private boolean containsRegex;
    private boolean isCandidateKey = false;
    /**
     * Starts as an empty map, so getOtherStats returns non-null until setOtherStats is given null.
     * For the summary to serialize, every value stored in it must be serializable.
     */
    private Map<String, Object> otherStats = new HashMap<String,Object>();
    

    /**
     * @return the columnName
     */
    public String getColumnName()
    {
        return columnName;
    }
 
    /**
     * @param columnName the columnName to set
     */
    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    /**
     * @return the columnType
     */
    public String getColumnType()
    {
        return columnType;
    }

    /**
     * @param columnType the columnType to set
     */
    public void setColumnType(String columnType)
    {
        this.columnType = columnType;
    }

    /**
     * Returns completeness KPI values
     */
    public AggregationResults getCompletenessKPI()
    {
        return completenessKPI;
    }
    
    /**
     * Returns type KPI values
     */
    public AggregationResults getDetectedTypeKPI()
    {
        return detectedTypeKPI;
    }
    
    /**
     * Returns uniqueness KPI values
     */
    public AggregationResults getUniquenessKPI()
    {
        return uniquenessKPI;
    }

    /**
     * @return the containsOutliers
     */
    public boolean isContainsOutliers()
    {
        return containsOutliers;
    }

    /**
     * @param containsOutliers the containsOutliers to set
     */
    public void setContainsOutliers(boolean containsOutliers)
    {
        this.containsOutliers = containsOutliers;
    }

    /**
     * @return the containsRegex
     */
    public boolean isContainsRegex()
    {
        return containsRegex;
    }

    /**
     * @param containsRegex the containsRegex to set
     */
    public void setContainsRegex(boolean containsRegex)
    {
        this.containsRegex = containsRegex;
    }
    
    public boolean isCandidateKey() {
        return isCandidateKey;
    }

    /**
     * The parameter name does not follow the field name, so this setter writes to isCandidateKey.
     */
    public void setCandidateKey(boolean candidateKey) {
        isCandidateKey = candidateKey;
    }
    
    /**
     * Returns the live map, so changes made by the caller change this summary.
     */
    public Map<String, Object> getOtherStats()
    {
        return otherStats;
    }

    public void setOtherStats(Map<String, Object> otherStats)
    {
        this.otherStats = otherStats;
    }
}
